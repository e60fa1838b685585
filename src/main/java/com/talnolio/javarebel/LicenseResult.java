package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenseType;

/**
 * A license as found by a {@link LicenseProvider}, and what validating it gave.
 */
public class LicenseResult {
  public enum Source {
    LICENSE_FILE, LICENSE_SERVER, REMOTING
  }

  private LeaseServerException error;
  private boolean validated;
  private boolean expired;

  public static LicenseResult empty() {
    return new LicenseResult();
  }

  public Source getSource() {
    return null;
  }

  public LicenseType getLicenseType() {
    return LicenseType.UNLICENSED;
  }

  public String getUid() {
    return null;
  }

  public Calendar getValidFrom() {
    return null;
  }

  public Calendar getValidUntil() {
    return null;
  }

  public LeaseServerException getError() {
    return error;
  }

  public void recordError(LeaseServerException e) {
    error = e;
  }

  public void markValidated() {
    validated = true;
  }

  void markExpired() {
    expired = true;
  }

  public boolean isValid() {
    return validated && error == null;
  }

  public boolean isFailed() {
    return error != null;
  }

  public boolean isExpired() {
    return expired;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[source=" + getSource() + ", type=" + getLicenseType() + ", valid=" + isValid()
        + ", expired=" + expired + ", error=" + (error == null ? null : error.getMessage()) + "]";
  }
}
