/*
 * Prints messages to standard output with a timestamp and a "category: " prefix. One static switch
 * is shared by every logger this factory creates, so setEnabled turns all of them on or off at
 * once; it starts off. Each getLogger call returns a new logger.
 */
package com.talnolio.jdi.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StdOutLoggerFactory extends LoggerFactory {

  private static volatile boolean isEnabled = false;

  public static void setEnabled(boolean enabled) {
    isEnabled = enabled;
  }

  @Override
  public Logger getLogger(String category) {
    return new StdOutLogger(category);
  }

  static class StdOutLogger extends Logger {
    final String prefix;

    public StdOutLogger(String category) {
      // A null category gives no prefix, while "db" gives "db: ".
      this.prefix = category == null ? "" : category + ": ";
    }

    @Override
    public boolean isEnabled() {
      return StdOutLoggerFactory.isEnabled;
    }

    @Override
    public void log(String s) {
      if (isEnabled()) {
        System.out.println(now() + prefix + s);
      }
    }

    @Override
    public void error(Throwable t) {
      if (isEnabled()) {
        log(getStackTrace(t));
      }
    }

    private static String getStackTrace(Throwable throwable) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw, true);
      throwable.printStackTrace(pw);
      return sw.toString();
    }

    private String now() {
      // A fresh formatter per call keeps concurrent loggers from sharing one SimpleDateFormat
      // instance.
      return new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS] ", Locale.ENGLISH).format(new Date());
    }
  }

  @Override
  public String toString() {
    return "StdOut";
  }
}
