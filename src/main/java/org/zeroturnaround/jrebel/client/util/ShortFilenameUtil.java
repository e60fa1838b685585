/*
 * On Windows, rewrites a path so that each directory name containing a space is replaced by its
 * short 8.3 name, read from the output of cmd dir /X run on the parent directory. The public entry
 * point returns the path unchanged on other systems or on any error, and results are cached per
 * input path. The recursive helper walks from the path up to its root, building the processed
 * components into a remainder string.
 */
package org.zeroturnaround.jrebel.client.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.jrebel.client.common.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public final class ShortFilenameUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ShortFilenameUtil.class);

  private static final Pattern dirPattern = Pattern.compile("<(.+)>");
  /**
   * Maps an input path to its shortened form and is used only inside the synchronized
   * getShortFilenamePath. Blank or null results are not stored, so they are recomputed on the next
   * call.
   */
  private static HashMap<String, String> pathCache = new HashMap<String, String>();

  public static String ifWindowsReplaceSpacesWithShortNames(String path) {
    if (EnvironmentUtil.isWindows()) {
      try {
        return getShortFilenamePath(path);
      }
      catch (Exception e) {
        log.error("Couldn't replace path names with short names in '" + path + "': " + e.getMessage());
        return path;
      }
    }
    else {
      return path;
    }
  }

  static synchronized String getShortFilenamePath(String path) throws IOException {
    String shortFilenamePath = pathCache.get(path);
    if (shortFilenamePath == null) {
      shortFilenamePath = getShortFilenamePath(new File(path), true);
      if (shortFilenamePath != null && !shortFilenamePath.trim().isEmpty()) {
        pathCache.put(path, shortFilenamePath);
        log.info("To short filename [" + path + "] -> [" + shortFilenamePath + "]");
      }
    }
    return shortFilenamePath;
  }

  static String getShortFilenamePath(File path, boolean replaceOnlyIfSpaces) throws IOException {
    return getShortFilenamePath(path, replaceOnlyIfSpaces, null);
  }

  /**
   * For example, C:\Program Files\app with replaceOnlyIfSpaces keeps app and shortens Program
   * Files by running dir /X on C:\. It then reaches the root and returns C:\ plus the remainder,
   * giving C:\PROGRA~1\app.
   */
  private static String getShortFilenamePath(File path, boolean replaceOnlyIfSpaces, String remainder) throws IOException {
    // Walk up to the root, building the resulting path from the end.
    if (path.getParent() == null) { // We've got to the end
      return path.toString() + remainder;
    }
    String name = path.getName();
    String prefix = path.getParent();

    // A file name is kept as is; only directories are shortened
    if (remainder == null && path.isFile()) {
      return getShortFilenamePath(new File(prefix), replaceOnlyIfSpaces, name);
    }

    // When only spaced names are to be replaced, a name without spaces is kept verbatim and no dir
    // /X call is made for that level.
    if (replaceOnlyIfSpaces && !name.contains(" ")) {
      String newRemainder = remainder == null ? name : name + File.separator + remainder;
      return getShortFilenamePath(new File(prefix), replaceOnlyIfSpaces, newRemainder);
    }

    String shortFilename = parseDirX(prefix, name);

    String newRemainder = remainder == null ? shortFilename : shortFilename + File.separator + remainder;
    return getShortFilenamePath(new File(prefix), replaceOnlyIfSpaces, newRemainder);
  }

  private static String parseDirX(String prefix, String name) throws IOException {
    String output = SafeExec.execute("cmd", "/C", "dir", "/X", prefix).output;
    return findShortDirName(name, output.split("\n"));
  }

  /**
   * Only lines containing an angle-bracketed marker such as <DIR> are considered. The text after
   * the marker is space-collapsed and split once, so "PROGRA~1 Program Files" yields PROGRA~1 when
   * the rest equals name, ignoring case. Without a match, the original name is returned.
   */
  protected static String findShortDirName(String name, final String[] lines) {
    for (String line : lines) {
      Matcher m = dirPattern.matcher(line);
      if (m.find()) {
        int i = m.end(0);
        String dirNames = line.substring(i);
        dirNames = dirNames.replaceAll(" +", " ").trim();
        String[] names = dirNames.split(" ", 2);
        if (names[names.length - 1].equalsIgnoreCase(name)) {
          return names[0];
        }
      }
    }
    return name;
  }
}
