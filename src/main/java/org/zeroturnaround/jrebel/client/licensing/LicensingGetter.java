/*
 * Declares one accessor that supplies a JRebelLicensing instance.
 */
package org.zeroturnaround.jrebel.client.licensing;

public interface LicensingGetter {
  /**
   * @return JRebelLicensing instance
   */  
  JRebelLicensing getLicensing2();

}
