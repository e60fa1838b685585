package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * The License Server answered a request with a refusal; the message is the server's reason.
 */
public class LeaseRequestException extends Licensing.ActivationException {
  private static final long serialVersionUID = 1L;

  public LeaseRequestException(int faultCode, LicensingMessage reason) {
    super(faultCode, null, reason);
  }
}
