/*
 * Hands out loggers that are always disabled and discard every message and error; each call builds
 * a fresh logger, whatever the category.
 */
package com.talnolio.jdi.util.log;

public class NopLoggerFactory extends LoggerFactory {

  @Override
  public Logger getLogger(String category) {
    return new NopLogger();
  }

  static class NopLogger extends Logger {

    @Override
    public boolean isEnabled() {
      return false;
    }

    @Override
    public void log(String s) {
    }

    @Override
    public void error(Throwable t) {
    }
  }

  @Override
  public String toString() {
    return "NOP";
  }
}
