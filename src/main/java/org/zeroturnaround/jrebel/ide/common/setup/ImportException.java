/*
 * Checked exception carrying only a message, thrown when setup import data is invalid.
 */
package org.zeroturnaround.jrebel.ide.common.setup;

public class ImportException extends Exception {

  public ImportException(String message) {
    super(message);
  }
}
