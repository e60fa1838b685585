package com.talnolio.jrebel.remoting;

/**
 * What {@link Transaction} did with a file offered to it.
 */
public enum AddFileResult {
  /**
   * The file was taken into the transaction; the other values say why it was not.
   */
  OK,
  NOT_CHANGED,
  ALREADY_IN_TRANSACTION
}
