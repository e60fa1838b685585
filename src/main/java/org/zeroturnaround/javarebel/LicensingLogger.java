package org.zeroturnaround.javarebel;

import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

/**
 * Logger of the licensing core. The *Echo methods also print the message to the standard output.
 */
public class LicensingLogger {
  private final Logger logger;

  LicensingLogger(Logger logger) {
    this.logger = logger;
  }

  public void trace(String msg, Object... args) {
    logger.trace(msg, args);
  }

  public void debug(String msg, Object... args) {
    logger.debug(msg, args);
  }

  public void info(String msg, Object... args) {
    logger.info(msg, args);
  }

  public void warn(String msg, Object... args) {
    logger.warn(msg, args);
  }

  public void error(String msg, Object... args) {
    logger.error(msg, args);
  }

  public void infoEcho(String msg, Object... args) {
    info(msg, args);
    echo(msg, args);
  }

  public void warnEcho(String msg, Object... args) {
    warn(msg, args);
    echo(msg, args);
  }

  public void errorEcho(String msg, Object... args) {
    error(msg, args);
    echo(msg, args);
  }

  private static void echo(String msg, Object... args) {
    System.out.println("JRebel: " + MessageFormatter.arrayFormat(msg, args).getMessage());
  }
}
