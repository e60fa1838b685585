/*
 * Abstract licensing accessor: subclasses supply activation, offline and online switching, seat
 * reservation, trial registration and trial footprint lookup. The shared doActivationAction runs
 * an activation strategy and turns its outcome into a LicensingStatus. It reports selected
 * outcomes to Watcher and always notifies a static list of ActivationFinishedListeners. Static
 * helpers build request headers from license info and reduce activation errors to user-facing
 * messages.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Base class for JRebel licensing accessor. {@link #getInstance()} delegates to Watcher to obtain
 * the implementation in use.
 */
public abstract class JRebelLicensing {
  /**
   * Created when the class loads, so the client adapter must be obtainable before this class is
   * first used.
   */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensing.class);

  protected static final LicensingMessage MSG_LICENSE_EXPIRED = new LicensingMessage("Your JRebel license has expired!");
  protected static final LicensingMessage MSG_NO_VALID_LICENSE = new LicensingMessage("You do not have a valid license!");

  @NotNull
  public static JRebelLicensing getInstance() {
    return Watcher.getLicensing();
  }

  /**
   * Called synchronously, on the activating thread, with the final status of every
   * doActivationAction call.
   */
  public interface ActivationFinishedListener {
    void onActivationFinished(LicensingStatus licensingStatus);
  }

  public abstract LicensingStatus goOffline(int seatDuration) throws Licensing.ActivationException;

  public abstract LicensingStatus goOfflineAuto(int seatDuration) throws Licensing.ActivationException;

  public abstract LicensingStatus goOnline() throws Licensing.ActivationException;

  public abstract LicensingStatus activateLicenseToken(String token, String licenseServerToAlwaysUse);

  public abstract LicensingStatus activateLicenseFile(File licenseFile);

  @NotNull
  public abstract LicensingStatus getLicensingStatus();

  public abstract LicensingStatus reserveSeat() throws Licensing.ActivationException;

  public abstract boolean isTrialRegistrationAvailable();

  public abstract LicensingStatus registerTrial(TrialRegistrationFormData formData);

  public abstract String getGuid();

  public abstract void checkLicenseServerAvailability();

  /** @return true if the status has a valid license type, is still loading, or a trial footprint was detected. */
  public boolean hasUserEverActivated(LicensingStatus licensingStatusObject) {
    return licensingStatusObject.hasValidLicenseType() ||
           licensingStatusObject.isLoading() ||
           isTrialFootprintDetected(true);
  }

  /**
   * UNKNOWN carries a null Boolean, so it is handled first; unboxing its trialUsed would throw
   * NullPointerException. Example: with UNKNOWN, an argument of true returns true and false
   * returns false.
   */
  public boolean isTrialFootprintDetected(boolean returnTrueIfunknown) {
    JRebelLicensing.TrialFootprintState trialFootprintState = getTrialFootprintState();
    if (trialFootprintState == JRebelLicensing.TrialFootprintState.UNKNOWN) {
      return returnTrueIfunknown;
    }
    else {
      return trialFootprintState.trialUsed;
    }
  }

  abstract JRebelLicensing.TrialFootprintState getTrialFootprintState();

  @Nullable
  public abstract Calendar getFoundTrialLicenseEndDate();

  /**
   * Three-valued trial check: the Boolean is true or false for known states and null when the
   * state could not be determined.
   */
  enum TrialFootprintState {
    NO_TRACE(false),
    TRIAL_USED(true),
    UNKNOWN(null);
  
    private final Boolean trialUsed;
  
    TrialFootprintState(Boolean trialUsed) {
      this.trialUsed = trialUsed;
    }
  }

  /**
   * The IDE header is always present, and license headers are added only when license info is
   * given, so a null sdkLicenseInfo yields a one-entry map.
   */
  public static Map<String, String> getAdditionalHeadersForRemotingRequest(@Nullable Licensing.SDKLicenseInfo sdkLicenseInfo, @NotNull String ide) {
    Map<String, String> ret = new HashMap<>();
    ret.put("x-rebel-rl-ide", ide);
    if (sdkLicenseInfo != null) {
      addRemotingHeadersFromLicense(sdkLicenseInfo, ret);
    }
    return ret;
  }

  private static void addRemotingHeadersFromLicense(@NotNull Licensing.SDKLicenseInfo sdkLicenseInfo, Map<String, String> ret) {
    ret.put("x-rebel-uid", sdkLicenseInfo.getUid());
    ret.put("x-rebel-inst-id", sdkLicenseInfo.getGuid());
    ret.put("x-rebel-email", sdkLicenseInfo.getEMail());
    ret.put("x-rebel-rl-source", String.valueOf(sdkLicenseInfo.getLicenseSource().getId()));
    ret.put("x-rebel-rl-type", String.valueOf(sdkLicenseInfo.getLicenseType().getId()));
    ret.put("x-rebel-rl-name", sdkLicenseInfo.getLicenseeName());
    ret.put("x-rebel-rl-org", sdkLicenseInfo.getLicenseeOrganization());
    ret.put("x-rebel-rl-orderid", sdkLicenseInfo.getOrderId());
    // Validity dates go out as epoch milliseconds and are left out entirely when absent, rather
    // than sent empty.
    if ( sdkLicenseInfo.getValidFrom() != null) {
      ret.put("x-rebel-rl-validfrom", String.valueOf( sdkLicenseInfo.getValidFrom().getTimeInMillis()));
    }

    if ( sdkLicenseInfo.getValidUntil() != null) {
      ret.put("x-rebel-rl-validuntil", String.valueOf( sdkLicenseInfo.getValidUntil().getTimeInMillis()));
    }
  }

  /**
   * Strategy run by doActivationAction; its result must not be null, because isValid is called on
   * it directly.
   */
  protected interface ActivationAction<T> {
    @NotNull
    Licensing.SDKLicenseInfo activate(T licenseInfo) throws Licensing.ActivationException;
  }

  private static final LicensingMessage TXT_INVALID_LICENSE = new LicensingMessage("Not a valid license");
  private static final LicensingMessage TXT_INTERNAL_LICENSING_ERROR = new LicensingMessage("Internal licensing error");

  /**
   * A valid result becomes a status carrying the license, and an invalid one becomes a status with
   * TXT_INVALID_LICENSE; both are passed to Watcher. An ActivationException becomes a status built
   * from the exception. The finally block runs on every path, so listeners hear about each
   * attempt.
   */
  @NotNull
  protected <T> LicensingStatus doActivationAction(ActivationAction<T> action, T licenseInfo) {
    LicensingStatus status = null;
    try {
      try {
        Licensing.SDKLicenseInfo sdkLicenseInfo = action.activate(licenseInfo);
        if (sdkLicenseInfo.isValid()) {
          status = new LicensingStatus(sdkLicenseInfo);
        }
        else {
          status = new LicensingStatus(null, TXT_INVALID_LICENSE);
        }
        Watcher.gotSomeLicensingStatus(status);
      }
      catch (Licensing.ActivationException approvalFailedException) {
        status = new LicensingStatus(approvalFailedException);
        // Only managed-license-pending failures update Watcher; other activation failures are just
        // returned to the caller.
        if (Licensing.ActivationException.isManagedLicensePendingException(approvalFailedException)) {
          Watcher.gotSomeLicensingStatus(status);
        }
        return status;
      }
    } finally {
      // status is still null only when something other than ActivationException was thrown before
      // it was set. Listeners then receive the internal-error status while that exception keeps
      // propagating to the caller.
      if (status == null) {
        status = new LicensingStatus(null, TXT_INTERNAL_LICENSING_ERROR);
      }
      notifyActivationFinishedListeners(status);
    }
    return status;
  }

  public static String removeUnnecessarySuffix(String errorMessage) {
    if (errorMessage == null) return null;
    // Example: "Timeout. License Server connection failed." ends with the 34-character suffix,
    // matched case-insensitively and including the leading space, and becomes "Timeout.". A
    // message equal to the suffix alone is returned unchanged.
    final String unnecessarySuffix = " License Server connection failed.".toLowerCase(Locale.ENGLISH);
    if (!errorMessage.equalsIgnoreCase(unnecessarySuffix) && errorMessage.toLowerCase(Locale.ENGLISH).endsWith(unnecessarySuffix)) {
      return errorMessage.substring(0, errorMessage.length() - unnecessarySuffix.length());
    }
    return errorMessage;
  }

  public static LicensingMessage getActivationExceptionFaultString(final Licensing.ActivationException e) {
    // Fault code 21 gets a fixed message in place of the server text.
    if (e.getFaultCode() == 21) {
      return new LicensingMessage("Cannot reactivate, offline seat in use. Click Work online in JRebel configuration to return offline seat.");
    }
    String faultString = e.getErrorText();
    String contentExtractedFromJSON = null;
    try {
      // When the error text is a JSON object with a content key, such as {"content":"Try later"},
      // that value's string becomes the message.
      contentExtractedFromJSON = (((JSONObject)JSONValue.parse(faultString)).get("content")).toString();
    }
    catch (Exception ignored) {
      // not a JSON object with content; fall back to the error message
    }
    return contentExtractedFromJSON == null ? e.getErrorMessage() : new LicensingMessage(contentExtractedFromJSON);
  }

  private void notifyActivationFinishedListeners(LicensingStatus licensingStatus) {
    // Each listener is isolated: an exception from one is logged and the remaining listeners are
    // still called.
    for (ActivationFinishedListener activationFinishedListener : activationFinishedListeners) {
      try {
        activationFinishedListener.onActivationFinished(licensingStatus);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  /**
   * Static, so one list serves every instance. Copy-on-write iteration walks a snapshot, letting
   * listeners add or remove themselves during notification without
   * ConcurrentModificationException.
   */
  private static final CopyOnWriteArrayList<ActivationFinishedListener> activationFinishedListeners = new CopyOnWriteArrayList<ActivationFinishedListener>();

  public static void addActivationFinishedListener(ActivationFinishedListener activationFinishedListener) {
    log.info("addActivationFinishedListener " + activationFinishedListener);
    // addIfAbsent skips a listener already registered (by equals), so a listener is called at most
    // once per attempt.
    activationFinishedListeners.addIfAbsent(activationFinishedListener);
  }

  public static void removeActivationFinishedListener(ActivationFinishedListener activationFinishedListener) {
    log.info("removeActivationFinishedListener " + activationFinishedListener);
    // Removing a listener that is not registered has no effect.
    activationFinishedListeners.remove(activationFinishedListener);
  }
}
