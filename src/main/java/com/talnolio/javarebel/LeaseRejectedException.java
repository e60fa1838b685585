package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * The License Server refused to give a lease (a seat); the message is the server's reason.
 */
public class LeaseRejectedException extends LeaseRequestException {
  private static final long serialVersionUID = 1L;

  public LeaseRejectedException(int faultCode, LicensingMessage reason) {
    super(faultCode, reason);
  }
}
