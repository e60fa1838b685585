package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * JRebel licensing API: the current license, activation with a key, a license file or a
 * License Server, and the offline seat of a License Server license.
 */
public interface Licensing {

  SDKLicenseInfo getCurrentLicense() throws ActivationException;

  SDKLicenseInfo activateFromKey(String key, String activationEmail) throws ActivationException;

  SDKLicenseInfo activateFromFile(File licenseFile) throws ActivationException;

  void goOnline() throws ActivationException;

  void goOffline(int days) throws ActivationException;

  void goOfflineAuto(int days) throws ActivationException;

  String getGuid();

  void checkLicenseServerAvailability();

  ActivationException getPendingStatus();

  /** Always throws: fault 19 with the trial end (hex millis) as message, or fault 11 when no trial was found. */
  void getTrialEnd() throws ActivationException;

  /** Throws fault 19 when an evaluation license was used here. */
  void wasEvalHere() throws ActivationException;

  interface SDKLicenseInfo {
    boolean isValid();

    LicensingMessage getErrorMessage();

    LicenseType getLicenseType();

    String getTypeAsString();

    LicenseSource getLicenseSource();

    String getSourceAsString();

    boolean isLicenseSourceRemoting();

    String getGuid();

    String getUid();

    String getEMail();

    String getFirstName();

    String getLastName();

    String getLicenseeName();

    String getLicenseeOrganization();

    String getOrderId();

    Calendar getValidFrom();

    Calendar getValidUntil();

    File getLicenseFile();

    String getLicenseLocation();

    String getAdditionalInfo();

    boolean areSeatsUnlimited();

    int getNumberOfSeats();

    List<String> getZeroIds();

    List<String> getAccountIds();

    List<String> getTags();

    String getActivationTimestamp();

    String getIde();

    boolean isOfflineLease();

    int getLsTokenType();

    String getLicenseServerVersion();

    String getLicenseServerGuid();

    String getLicenseServerSeatPoolType();

    boolean isLicenseServerIsEvaluationLicense();

    Calendar getLicenseServerLicenseValidFrom();

    Calendar getLicenseServerLicenseValidUntil();

    /** Further information the license carries, by name; null if absent. */
    String getExtra(String name);
  }

  /**
   * A refused licensing operation. The fault code tells what went wrong (5: License Server, 7: invalid license,
   * 12-16: managed license activation states, 18: expired, 21: offline seat in use, ...).
   */
  class ActivationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int faultCode;
    private final LicensingMessage errorMessage;
    private final SDKLicenseInfo licenseInfo;

    public ActivationException(int faultCode, Throwable cause) {
      this(faultCode, cause, null);
    }

    public ActivationException(int faultCode, Throwable cause, LicensingMessage errorMessage) {
      this(faultCode, cause, errorMessage, null);
    }

    public ActivationException(int faultCode, Throwable cause, LicensingMessage errorMessage, SDKLicenseInfo licenseInfo) {
      super(errorMessage != null ? errorMessage.getText() : "Licensing fault " + faultCode, cause);
      this.faultCode = faultCode;
      this.errorMessage = errorMessage;
      this.licenseInfo = licenseInfo;
    }

    /** The license did not validate; its error message says why. */
    public ActivationException(SDKLicenseInfo licenseInfo) {
      this(7, null, licenseInfo.getErrorMessage(), licenseInfo);
    }

    public int getFaultCode() {
      return faultCode;
    }

    public LicensingMessage getErrorMessage() {
      return errorMessage;
    }

    public String getErrorText() {
      return errorMessage != null ? errorMessage.getText() : null;
    }

    public SDKLicenseInfo getLicenseInfo() {
      return licenseInfo;
    }

    /** A managed (License Server) activation waits for the user's confirmation. */
    public static boolean isManagedLicensePendingException(ActivationException e) {
      return e != null && e.faultCode == 12;
    }
  }
}
