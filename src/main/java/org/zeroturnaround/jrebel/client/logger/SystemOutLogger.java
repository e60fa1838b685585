/*
 * Prints log messages straight to the console instead of through Logback, with {} placeholders
 * filled by replaceArgs and a prefix giving milliseconds since class load and the level name. It
 * overrides the varargs and Throwable variants that Log's shorter overloads delegate to, and it
 * adds no level check or buffering of its own. Errors and warnings always go to standard error;
 * other levels go to standard output unless the most recent constructor call asked for errors
 * only.
 */
package org.zeroturnaround.jrebel.client.logger;

public class SystemOutLogger extends Log {

  private static final long serialVersionUID = 1L;

  private static final long timeBase = System.currentTimeMillis();

  /**
   * Static, so each constructor call resets it for every instance.
   */
  private static boolean allToSysErr; 

  protected static enum Level {

    ERROR(true),
    WARN(true),
    INFO(false),
    DEBUG(false),
    TRACE(false);

    private boolean alwaysToErr;

    Level(boolean alwaysToErr) {
      this.alwaysToErr = alwaysToErr;
    }

    private void log(String msg) {
      if (allToSysErr || alwaysToErr) {
        System.err.println(createPrefix() + msg);
      } else {
        System.out.println(createPrefix() + msg);
      }
    }
    
    /**
     * Pads the elapsed time to six digits: 42 ms gives "000042ms [INFO] : ", while 1234567 ms is
     * printed unpadded.
     */
    private String createPrefix() {
      long time = System.currentTimeMillis() - timeBase;
      String timeStr = Long.toString(time);
      String timePrefix = timeStr.length() < 6 ? "000000".substring(0, 6 - timeStr.length()) + timeStr : timeStr;
      return String.format("%sms [%s] : ", timePrefix, name());
    }
  }

  public SystemOutLogger(boolean errorOnly) {
    allToSysErr = errorOnly;
  }

  @Override
  public void trace(String msg, Object... args) {
    printMessage(Level.TRACE, msg, args);
  }

  @Override
  public void trace(String msg, Throwable t) {
    printMessage(Level.TRACE, msg, t);
  }

  @Override
  public void debug(Throwable t) {
    debug(getMessage(t), t);
  }

  @Override
  public void debug(String msg, Throwable t) {
    printMessage(Level.DEBUG, msg, t);
  }

  @Override
  public void debug(String msg, Object... args) {
    printMessage(Level.DEBUG, msg, args);
  }


  @Override
  public void info(String msg, Object... args) {
    printMessage(Level.INFO, msg, args);
  }

  @Override
  public void warn(String msg, Object... args) {
    printMessage(Level.WARN, msg, args);
  }

  @Override
  public void warn(Throwable t) {
    warn(getMessage(t), t);
  }

  @Override
  public void warn(String msg, Throwable t) {
    printMessage(Level.WARN, msg, t);
  }

  @Override
  public void error(String msg, Object... args) {
    printMessage(Level.ERROR, msg, args);

  }

  @Override
  public void error(String msg, Throwable t) {
    printMessage(Level.ERROR, msg, t);
  }

  @Override
  public void error(Throwable t) {
    error(getMessage(t), t);
  }

  /**
   * The message is printed first, then the stack trace through printStackTrace, which goes to
   * standard error at any level.
   */
  private void printMessage(Level level, String msg, Throwable t) {
    printMessage(level, msg);
    t.printStackTrace();
  }

  protected void printMessage(Level level, String msg, Object... args) {
    level.log(replaceArgs(msg, args));
  }
}
