package com.talnolio.jrebel.remoting.configuration;

/**
 * rebel.xml or rebel-remote.xml can't be used.
 */
public class ConfigurationError extends RuntimeException {

  public ConfigurationError(String message) {
    super(message);
  }

  public ConfigurationError(String message, Throwable cause) {
    super(message + ": " + cause.getMessage(), cause);
  }
}
