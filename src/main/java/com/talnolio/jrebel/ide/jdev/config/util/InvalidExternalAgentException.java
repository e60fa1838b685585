/*
 * Checked exception signalling that a user-configured external agent jar could not be loaded.
 */
package com.talnolio.jrebel.ide.jdev.config.util;

public class InvalidExternalAgentException extends Exception {
  public InvalidExternalAgentException(String msg, Throwable ex) {
    super(msg, ex);
  }
}
