package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * A license could not be had or checked: the License Server could not be reached or gave no valid answer,
 * or a license did not validate.
 */
public class LeaseServerException extends Exception {
  private static final long serialVersionUID = 1L;

  private final LicensingMessage licensingMessage;

  public LeaseServerException(String message) {
    this(new LicensingMessage(message), null);
  }

  public LeaseServerException(LicensingMessage licensingMessage, Throwable cause) {
    super(licensingMessage.getText(), cause);
    this.licensingMessage = licensingMessage;
  }

  public LicensingMessage getLicensingMessage() {
    return licensingMessage;
  }
}
