package org.zeroturnaround.javarebel;

/**
 * Logger of the JRebel integration code (bytecode processors and the code they insert).
 */
public class Logger {
  private final org.slf4j.Logger logger;

  Logger(org.slf4j.Logger logger) {
    this.logger = logger;
  }

  /** Whether the messages are written at all. */
  public boolean isEnabled() {
    return logger.isInfoEnabled();
  }

  public void trace(String msg) {
    logger.trace(msg);
  }

  public void info(String msg) {
    logger.info(msg);
  }

  public void info(String msg, Throwable t) {
    logger.info(msg, t);
  }

  public void error(String msg, Throwable t) {
    logger.error(msg, t);
  }

  public void error(Throwable t) {
    logger.error(String.valueOf(t), t);
  }
}
