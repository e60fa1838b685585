package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * Remembers the licensing status the activation dialog opened with and whether a later one differs from it.
 */
public class LicenseChangeTracker {
  private final LicensingStatus initialLicenseStatus;
  private volatile boolean licenseChanged;

  public LicenseChangeTracker(LicensingStatus initialLicenseStatus) {
    this.initialLicenseStatus = initialLicenseStatus;
  }

  public void compareToInitialLicenseStatus(LicensingStatus newLicenseStatus) {
    licenseChanged = !initialLicenseStatus.equals(newLicenseStatus);
  }

  /** @return whether the last status compared differs from the one the dialog opened with */
  public boolean isLicenseChanged() {
    return licenseChanged;
  }
}
