package org.zeroturnaround.javarebel;

/**
 * Gives the license that metrics messages describe.
 */
public interface SDKLicenceInfoProvider {
  /**
   * Implementations choose the license; this interface only hands it over.
   */
  Licensing.SDKLicenseInfo getLicenseInfo();
}
