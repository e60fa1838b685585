package org.zeroturnaround.common.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public final class ShortFilenameUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ShortFilenameUtil.class);
  private static final Pattern dirPattern = Pattern.compile("<(.+)>");
  private static HashMap<String, String> pathCache = new HashMap<String, String>();

  public static String ifWindowsReplaceSpacesWithShortNames(String path) {
    if (EnvironmentUtil.isWindows()) {
      try {
        return getShortFilenamePath(path);
      } catch (Exception e) {
        log.error("Couldn't replace path names with short names in '" + path + "': " + e.getMessage());
      }
    }
    return path;
  }

  static synchronized String getShortFilenamePath(String path) throws IOException {
    // Look up on cache
    String shortFilenamePath = pathCache.get(path);
    
    if (shortFilenamePath == null) {
      // Not found, parse it
      shortFilenamePath = getShortFilenamePath(new File(path), true);
      
      // Do not cache if null or empty
      if (shortFilenamePath != null && !shortFilenamePath.trim().isEmpty()) {
        pathCache.put(path, shortFilenamePath);
        log.info("To short filename [" + path + "] -> [" + shortFilenamePath + "]");
      }
    }
    
    return shortFilenamePath;
  }

  /**
   * @param path - String containing path to evaluate
   * return String containing path: if spaces are found in a directory make it an alias to C:\PROGRA~1\.. or C:\DOCUME~1...
   * Modifies only directories(not files) 
   * @throws IOException
   */
  static String getShortFilenamePath(File path, boolean replaceOnlyIfSpaces) throws IOException {
    return getShortFilenamePath(path, replaceOnlyIfSpaces, null);
  }

  private static String getShortFilenamePath(File path, boolean replaceOnlyIfSpaces, String remainder) throws IOException {
    if (path.getParent() == null) {
      return remainder == null ? path.toString() : path.toString() + remainder;
    }

    String name = path.getName();
    String prefix = path.getParent();
    // file
    if (remainder == null && path.isFile()) {
      return getShortFilenamePath(new File(prefix), replaceOnlyIfSpaces, name);
    }
    // directory
    else if (replaceOnlyIfSpaces && !name.contains(" ")) {
      String newRemainder = (remainder == null ? name : name + File.separator + remainder);
      return getShortFilenamePath(new File(prefix), replaceOnlyIfSpaces, newRemainder);
    } else {
      String shortFilename = parseDirX(prefix, name);
      String newRemainder = (remainder == null ? shortFilename : shortFilename + File.separator + remainder);
      return getShortFilenamePath(new File(prefix), replaceOnlyIfSpaces, newRemainder);
    }
  }

  private static String parseDirX(String prefix, String name) throws IOException {
    String output = SafeExec.execute("cmd", "/C", "dir", "/X", prefix).output;
    return findShortDirName(name, output.split("\n"));
  }

  /**
   * Parses result of 'dir /X' and does lookup to figure out 8.3 directory name
   */
  static String findShortDirName(String name, String[] lines) {
    for (String line : lines) {
      Matcher m = dirPattern.matcher(line);
      if (m.find()) {
        // Get rid of modifiers like '<DIR>' and folder size
        int i = m.end(0);
        String dirNames = line.substring(i);

        // Eliminate multiple spaces
        dirNames = dirNames.replaceAll(" +", " ").trim();

        // Names will be in the form: <shortname> <longname>
        String[] names = dirNames.split(" ", 2);

        // Last result will be the name of the directory
        if (names[names.length - 1].equalsIgnoreCase(name)) {
          return names[0];
        }
      }
    }

    return name;
  }

}
