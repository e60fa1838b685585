package org.zeroturnaround.jrebel.client.licensing;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * What the plug-in knows about the license: the license found (if any), the message to show, the refusal
 * that gave it and the state of a managed (License Server) activation. Compared by value.
 */
public class LicensingStatus {
  private static final LicensingMessage MSG_LOADING = new LicensingMessage("Checking license status...");

  public final Licensing.SDKLicenseInfo license;
  public final LicensingMessage errorMessage;
  public final Licensing.ActivationException error;
  public final ActivationStatus activationStatus;

  public LicensingStatus(Licensing.SDKLicenseInfo license) {
    this(license, null);
  }

  public LicensingStatus(Licensing.SDKLicenseInfo license, LicensingMessage errorMessage) {
    this.license = license;
    this.errorMessage = errorMessage;
    this.error = null;
    this.activationStatus = null;
  }

  public LicensingStatus(Licensing.ActivationException error) {
    LicensingMessage message = JRebelLicensing.getActivationExceptionFaultString(error);
    this.license = error.getLicenseInfo();
    this.errorMessage = message != null ? message : new LicensingMessage(error.getMessage());
    this.error = error;
    int code = error.getFaultCode();
    this.activationStatus = code >= 12 && code <= 16 ? new ActivationStatus(code, this.errorMessage) : null;
  }

  public static LicensingStatus createInitialLoadingStatus() {
    return new LicensingStatus(null, MSG_LOADING);
  }

  public boolean isLoading() {
    return license == null && error == null && errorMessage == MSG_LOADING;
  }

  public boolean isValid() {
    return license != null && license.isValid();
  }

  public boolean isExpired() {
    Calendar until = license == null ? null : license.getValidUntil();
    return !isValid() && until != null && until.before(Calendar.getInstance());
  }

  public boolean isEvaluation() {
    return license != null && license.getLicenseType() == LicenseType.EVALUATION;
  }

  public boolean hasLicense() {
    return license != null;
  }

  public boolean hasValidLicenseType() {
    return license != null && license.getLicenseType() != LicenseType.UNLICENSED;
  }

  public boolean hasServerLicense() {
    return license != null && license.getLicenseSource() == LicenseSource.SERVER;
  }

  public boolean hasError() {
    return errorMessage != null && !isLoading();
  }

  public boolean hasActivationStatus() {
    return activationStatus != null;
  }

  public ActivationStatus getActivationStatus() {
    return activationStatus;
  }

  public boolean isLicenseServerConnectionFailure() {
    return hasError() && errorMessage.getText() != null
        && errorMessage.getText().toLowerCase(Locale.ENGLISH).endsWith("license server connection failed.");
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LicensingStatus)) {
      return false;
    }
    LicensingStatus that = (LicensingStatus) o;
    return Objects.equals(license, that.license) && Objects.equals(errorMessage, that.errorMessage)
        && Objects.equals(activationStatus, that.activationStatus)
        && (error == null ? that.error == null : that.error != null && error.getFaultCode() == that.error.getFaultCode());
  }

  @Override
  public int hashCode() {
    return (license == null ? 0 : license.hashCode()) * 31 + (errorMessage == null ? 0 : errorMessage.hashCode());
  }

  @Override
  public String toString() {
    return "LicensingStatus[valid=" + isValid() + ", loading=" + isLoading() + ", message=" + errorMessage
        + ", fault=" + (error == null ? null : error.getFaultCode()) + ", activationStatus=" + activationStatus + ", license=" + license + "]";
  }
}
