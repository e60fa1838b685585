package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenseType;

/**
 * Checks a found license: a license file must carry the license vendor's signature
 * (a License Server lease is checked when it arrives, see {@link Lease}), and today must be in its validity period.
 */
public class LicenseValidator {
  static final String NOT_VALID = "Not a valid license";

  public void validate(LicenseResult result) throws LeaseServerException {
    if (result instanceof LicenseFileResult) {
      UserLicense license = ((LicenseFileResult) result).getUserLicense();
      if (license.getSignature() == null || !LicenseSignatureVerifier.verifySignature(license.getSignedContent(), license.getSignature())) {
        throw new LeaseServerException(NOT_VALID);
      }
    }
    boolean trial = result.getLicenseType() == LicenseType.EVALUATION;
    if (trial) {
      OfflineStorage.setTrialEnd(result.getValidUntil());
    }
    Calendar now = Calendar.getInstance();
    if (result.getValidFrom() != null && now.before(result.getValidFrom())) {
      throw new LeaseServerException("License is not valid yet.");
    }
    if (result.getValidUntil() != null && now.after(result.getValidUntil())) {
      result.markExpired();
      throw new LeaseServerException(trial ? "Trial License expired." : "License expired.");
    }
  }
}
