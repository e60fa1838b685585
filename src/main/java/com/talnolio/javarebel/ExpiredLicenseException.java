package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;

/**
 * The license was valid once and has expired.
 */
public class ExpiredLicenseException extends Licensing.ActivationException {
  private static final long serialVersionUID = 1L;

  public ExpiredLicenseException(Licensing.SDKLicenseInfo licenseInfo) {
    super(18, null, licenseInfo.getErrorMessage(), licenseInfo);
  }
}
