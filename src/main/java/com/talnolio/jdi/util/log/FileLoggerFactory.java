/*
 * Creates loggers that share one UTF-8 output file. The constructor picks the file: it tries the
 * given path, and if that cannot be created (or already exists while doNotOverride is set) it
 * tries name.1.ext, name.2.ext and onward; if every attempt fails, logging stays disabled. The
 * header is written once, then each logger's messages are appended with a timestamp and category
 * and flushed after every write. Writes and close synchronize on the factory, while isEnabled
 * depends only on whether a file was chosen.
 */
package com.talnolio.jdi.util.log;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileLoggerFactory extends LoggerFactory implements Closeable {

  /**
   * The fallback search starts at this index and stops before MAX_FILE_INDEX.
   */
  private static final int MIN_FINE_INDEX = 1;
  private static final int MAX_FILE_INDEX = 100000;
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS] ", Locale.ENGLISH);

  private final File logFile;
  private final PrintWriter fileWriter;
  /**
   * Holds one logger per category, so repeated getLogger calls with the same name return the same
   * instance.
   */
  private final Map<String, FileLogger> categoryMap = new HashMap<String, FileLogger>();
  private final String logHeader;
  private final boolean doNotOverride;

  /**
   * Existing files are overwritten, and the header is "Log file " plus the creation timestamp.
   */
  public FileLoggerFactory(File logFile) {
    this(logFile, false, "Log file " + DATE_FORMAT.format(new Date()));
  }

  public FileLoggerFactory(File logFile, boolean doNotOverride, String logHeader) {
    // A null header becomes "", so the header write below produces only the blank lines.
    this.logHeader = logHeader == null ? "" : logHeader;
    this.doNotOverride = doNotOverride;

    if (logFile == null) {
      this.logFile = null;
      this.fileWriter = null;
    }
    else {
      File theFile = null;
      PrintWriter theFileWriter = null;

      // Any failure, such as a file that cannot be opened, leaves both fields null, so isEnabled
      // reports false and the constructor does not throw.
      try {
        theFile = generateLogFile(logFile, doNotOverride);
        if (theFile != null) {
          theFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(theFile), "UTF8")));
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
        theFile = null;
        theFileWriter = null;
      }
      finally {
        this.fileWriter = theFileWriter;
        this.logFile = theFile;
      }
    }
    // Runs even when no file was chosen; writeIntoFileWithoutFormatting ignores it then.
    writeIntoFileWithoutFormatting(this.logHeader + "\n\n");
  }

  //////////////////////////////////////////////////////////////////////////////
  /// Log File methods
  //////////////////////////////////////////////////////////////////////////////

  public static File[] findLogFilesForBase(File rootFolder, String logFileBaseName) {
    // Base "app.log" matches "app.log" and "app.3.log", because the name is cut at the first dot
    // and the extension at the last. Returns an empty array if listFiles gives null or anything
    // throws.
    try {
      final String name = getFileNameWithoutExtension(logFileBaseName);
      final String extension = getFileExtension(logFileBaseName);

      final File[] files = rootFolder.listFiles(new FileFilter() {
        public boolean accept(File pathname) {
          if (pathname.isDirectory()) {
            return false;
          }
          final String fileName = pathname.getName();
          final String thatname = getFileNameWithoutExtension(fileName);
          final String thatextension = getFileExtension(fileName);
          return name.equals(thatname) && extension.equals(thatextension);
        }
      });

      return files == null ? new File[0] : files;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return new File[0];
    }
  }

  /**
   * True exactly when the constructor picked a file.
   */
  public boolean isEnabled() {
    return logFile != null;
  }

  //////////////////////////////////////////////////////////////////////////////
  /// Inner work methods
  //////////////////////////////////////////////////////////////////////////////

  static String getLogFileNameForIndex(String baseFileName, int index) {
    // For example, "app.log" with index 2 gives "app.2.log", and "app" gives "app.2".
    final String name = getFileNameWithoutExtension(baseFileName);
    final String extension = getFileExtension(baseFileName);
    return name + '.' + index + (extension.length() == 0 ? "" : "." + extension);
  }

  /**
   * Being static synchronized, it serializes file selection across all factories in this JVM. It
   * returns null only when the base name and every indexed name fail.
   */
  static synchronized File generateLogFile(File file, boolean doNotOverride) {
    if (file == null) {
      return null;
    }
    File result = null;
    try {
      makeFile(file, doNotOverride);
      result = file;
    }
    catch (IOException ex) {
      // If no, find next log file
      final String baseFileName = file.getName();

      // Indexed names are tried in the same folder, stopping at the first one that makeFile
      // creates.
      for (int i = MIN_FINE_INDEX; i < MAX_FILE_INDEX; i++) {
        File newFile = new File(file.getParent(), getLogFileNameForIndex(baseFileName, i));

        try {
          makeFile(newFile, doNotOverride);
          result = newFile;
          break;
        }
        catch (IOException e) {
          // try the next file name
        }
      }
    }
    return result;
  }

  static String getFileNameWithoutExtension(String name) {
    final int dotIndex = name.indexOf('.');
    if (dotIndex >= 0) {
      return name.substring(0, dotIndex);
    }
    return name;
  }

  static String getFileExtension(String name) {
    final int dotIndex = name.lastIndexOf('.');
    if (dotIndex >= 0) {
      return name.substring(dotIndex + 1);
    }
    return "";
  }

  //////////////////////////////////////////////////////////////////////////////
  /// Write methods
  //////////////////////////////////////////////////////////////////////////////

  static void makeFile(File file, boolean doNotOverride) throws IOException {
    // With doNotOverride set, an existing file counts as unusable and triggers the index search;
    // otherwise it is deleted and recreated empty.
    if (file.exists()) {
      if (doNotOverride) {
        throw new IOException("Can't override the file");
      }
      if (!file.delete()) {
        throw new IOException("Can't delete file");
      }
    }
    // createNewFile returns false if the file appeared in the meantime, which is also treated as
    // unusable.
    if (!file.createNewFile()) {
      throw new IOException("Can't create file");
    }
  }

  /**
   * Adds no timestamp or newline; a null text becomes "".
   */
  synchronized void writeIntoFileWithoutFormatting(String text) {
    if (fileWriter != null) {
      try {
        fileWriter.print(text == null ? "" : text);
        fileWriter.flush();
      }
      catch (Throwable thr) {
        thr.printStackTrace();
      }
    }
  }

  synchronized void writeIntoFile(FileLogger logger, String text) {
    if (fileWriter != null) {
      // Throwables from writing are printed to stderr and swallowed, so logging never passes an
      // error to the caller.
      try {
        // The date pattern already ends with a space, so lines look like "[date time]  [category]
        // text", with two spaces before the category.
        final String dateTime = DATE_FORMAT.format(new Date());
        final String category = logger.getCategory();

        fileWriter.append(dateTime).append(" [").append(category).append("] ").append(text).println();
        fileWriter.flush();
      }
      catch (Throwable thr) {
        thr.printStackTrace();
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  /// Overriden methods
  //////////////////////////////////////////////////////////////////////////////

  @Override
  public Logger getLogger(String category) {
    // A null category maps to "default", so getLogger(null) and getLogger("default") share one
    // logger.
    final String cat = category == null ? "default" : category;

    // Locks the map rather than the factory, so lookups do not wait on file writes.
    synchronized (categoryMap) {
      FileLogger logger = categoryMap.get(cat);
      if (logger == null) {
        logger = new FileLogger(this, cat);

        categoryMap.put(cat, logger);
      }
      return logger;
    }
  }

  @Override
  public synchronized void close() throws IOException {
    // Closes only the writer. A closed PrintWriter discards later writes without throwing.
    if (fileWriter != null) {
      fileWriter.close();
    }
  }

  @Override
  public String toString() {
    return "File =" + logFile + ", doNotOverride=" + doNotOverride + ", logHeader=" + logHeader;
  }
}
