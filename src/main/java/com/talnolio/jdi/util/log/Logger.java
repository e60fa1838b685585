/*
 * Base type for category loggers; the static getLogger methods ask the LoggerFactory instance,
 * with no argument meaning a null category.
 */
package com.talnolio.jdi.util.log;

public abstract class Logger {

  protected Logger() {
  }

  public abstract boolean isEnabled();

  public abstract void log(String string);

  public abstract void error(Throwable thr);

  public static Logger getLogger() {
    return getLogger(null);
  }

  public static Logger getLogger(String category) {
    return LoggerFactory.getInstance().getLogger(category);
  }
}
