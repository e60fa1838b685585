/*
 * Writes log messages for one category through its owning factory, which decides whether logging
 * is on and adds the timestamp and category to each line. The error variants turn their arguments
 * into text, join them with ", ", add a newline and the throwable's stack trace, and pass the
 * result to log.
 */
package com.talnolio.jdi.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FileLogger extends Logger {

  /**
   * The factory owns the output file, and every write and enabled check goes through it.
   */
  private final FileLoggerFactory loggerFactory;
  private final String category;

  public FileLogger(FileLoggerFactory factory, String category) {
    loggerFactory = factory;
    this.category = category;
  }

  public String getCategory() {
    return category;
  }

  @Override
  public boolean isEnabled() {
    return loggerFactory.isEnabled();
  }

  @Override
  public void log(String string) {
    // Null messages are dropped even when logging is enabled.
    if (loggerFactory.isEnabled() && string != null) {
      loggerFactory.writeIntoFile(this, string);
    }
  }

  @Override
  public void error(Throwable thr) {
    if (loggerFactory.isEnabled() && thr != null) {
      log(getStackTrace(thr));
    }
  }

  /**
   * If the argument's toString throws, a fixed placeholder is logged in its place, so building the
   * error report cannot itself fail.
   */
  private static String obj2str(Object obj) {
    String text;
    try {
      text = String.valueOf(obj);
    }
    catch (Exception ex) {
      text = "Can't get text for an Object";
    }
    return text;
  }

  /**
   * The message text comes first, then a newline and the stack trace; a null throwable gives an
   * empty trace, so only the text and a trailing newline are logged.
   */
  public void error(Object arg, Throwable thr) {
    final String text = obj2str(arg);
    if (loggerFactory.isEnabled()) {
      final String stackTrace = getStackTrace(thr);
      final StringBuilder buffer = new StringBuilder(text == null ? "" : text);
      buffer.append('\n');
      buffer.append(stackTrace);      
      log(buffer.toString());
    }
  }

  public void error(Object arg1, Object arg2, Throwable thr) {
    final String text1 = obj2str(arg1);
    final String text2 = obj2str(arg2);
    // For example, "a" and 5 become "a, 5" before going to the two-argument form.
    error(text1 + ", " + text2, thr);
  }

  public void error(Object arg1, Object arg2, Object arg3, Throwable thr) {
    final String text1 = obj2str(arg1);
    final String text2 = obj2str(arg2);
    final String text3 = obj2str(arg3);
    error(text1 + ", " + text2 + ", " + text3, thr);
  }

  /**
   * A null or empty array gives an empty message, so only the newline and stack trace are logged.
   */
  public void error(Object[] args, Throwable thr) {
    final StringBuilder buffer = new StringBuilder(256);
    if (args != null && args.length > 0) {
      // The separator goes before every element but the first, so {1, null, "x"} becomes "1, null,
      // x".
      boolean nofirst = false;
      for (Object obj : args) {
        if (nofirst) {
          buffer.append(", ");
        }
        else {
          nofirst = true;
        }
        buffer.append(obj2str(obj));
      }
    }
    error(buffer.toString(), thr);
  }

  /**
   * Returns "" for null so callers can append without a check; otherwise it returns the full
   * printStackTrace output, causes included.
   */
  private static String getStackTrace(Throwable throwable) {
    if (throwable == null) {
      return "";
    }

    final StringWriter sw = new StringWriter(4096);
    final PrintWriter pw = new PrintWriter(sw, true);
    throwable.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }
}
