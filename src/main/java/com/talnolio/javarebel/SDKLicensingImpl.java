package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.ConfigHelper;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;

/**
 * JRebel library licensing API.
 */
public class SDKLicensingImpl implements Licensing {

  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing");

  public SDKLicensingImpl() {
  }

  @Override
  public SDKLicenseInfo getCurrentLicense() throws ActivationException {
    log.info("=== Event: getCurrentLicense");
    // Try with default providers
    LicenseResult info = findAndValidateLicenseFromSource(new DefaultLicenseProvider(null));
    if (info.getError() != null) {
      log.debug("info contains error: {}", info.getError().getMessage());
      ActivationException ex = findActivationException(info.getError());
      log.trace("activationexception: {}", ex);
      if (ActivationException.isManagedLicensePendingException(ex)) {
        throw ex;
      }
    }
    if (!info.isValid() && info.isExpired()) {
      throw new ExpiredLicenseException(translateLicenseInfo(info));
    }
    log.trace("translating info: {}", info);
    return translateLicenseInfo(info);
  }

  private static ActivationException findActivationException(Throwable t) {
    while (t != null) {
      if (t instanceof ActivationException) {
        return (ActivationException) t;
      }
      t = t.getCause();
    }
    return null;
  }

  @Override
  public SDKLicenseInfo activateFromKey(String key, String activationEmail) throws ActivationException {
    checkPropertyFileWritable();

    return activateFromKeyOrUrl(key, activationEmail);
  }

  private SDKLicenseInfo activateFromKeyOrUrl(String key, String activationEmail) throws ActivationException {
    LeaseManager.getInstance().removeExpiredOfflineSeat();
    checkNotActivated();

    key = key.replaceAll("\\r|\\n| ", ""); // Drop spaces and line breaks

    if (key.startsWith("http://") || key.startsWith("https://")) {
      return activateWithServer(key, activationEmail);
    } else {
      byte[] data = Base64.decodeBase64(key.getBytes());

      String content;
      try {
        content = new String(data, "US-ASCII");
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
      }

      if (content.contains(UserLicense.class.getName())) {
        return activateFromBytes(data);
      } else {
        throw new ActivationException(7, null);
      }
    }
  }

  private static SDKLicenseInfo validateLicenseFile(File licenseFile) throws ActivationException {
    if (!licenseFile.exists()) {
      throw new ActivationException(11, null);
    }

    LicenseResult info = findAndValidateLicenseFromSource(new FileLicenseProvider(licenseFile.getAbsolutePath()));
    SDKLicenseInfo sdkInfo = translateLicenseInfo(info);
    if (info.isValid()) {
      return sdkInfo;
    } else if (info.isExpired()) {
      throw new ExpiredLicenseException(sdkInfo);
    } else {
      throw new ActivationException(sdkInfo);
    }
  }

  @Override
  public SDKLicenseInfo activateFromFile(File licenseFile) throws ActivationException {
    checkPropertyFileWritable();
    LeaseManager.getInstance().removeExpiredOfflineSeat();
    checkNotActivated();

    if (!licenseFile.exists()) {
      throw new ActivationException(11, null);
    }

    LicenseResult info = findAndValidateLicenseFromSource(new FileLicenseProvider(licenseFile.getAbsolutePath()));
    SDKLicenseInfo sdkInfo = translateLicenseInfo(info);
    if (info.isValid()) {
      LogUtil.saveLicenseFile(licenseFile);
      LogUtil.setLicenseState(0);
      return sdkInfo;
    } else if (info.isExpired()) {
      throw new ExpiredLicenseException(sdkInfo);
    } else {
      throw new ActivationException(sdkInfo);
    }
  }

  private static void checkNotActivated() throws ActivationException {
    if (LeaseManager.hasOfflineLease()) {
      throw new ActivationException(21, null);
    }
  }

  @Override
  public void goOnline() throws ActivationException {
    log.info("=== Event: goOnline");
    LeaseManager.getInstance().deactivate();
  }

  @Override
  public void goOffline(int days) throws ActivationException {
    log.info("=== Event: goOffline");
    LeaseManager.getInstance().goOffline(days);
  }

  @Override
  public void goOfflineAuto(int days) throws ActivationException {
    log.info("=== Event: goOfflineAuto");
    LeaseManager.getInstance().goOfflineAutoRenew(days);
  }

  @Override
  public String getGuid() {
    return ReportUtil.getGuid();
  }

  @Override
  public void checkLicenseServerAvailability() {
    LeaseManager.getInstance().releaseSeat();
  }

  @Override
  public ActivationException getPendingStatus() {
    log.info("=== Event: getPendingStatus");
    return LeaseManager.getInstance().getActivationError();
  }

  @Override
  public void getTrialEnd() throws ActivationException {
    Calendar cal = null;
    try {
      cal = TrialClock.getTrialEndCalendar();
    } catch (Exception e) {
      // treated as no trial end
    }
    if (cal == null) {
      throw new ActivationException(11, null);
    } else {
      throw new ActivationException(19, null, new LicensingMessage(Long.toHexString(cal.getTimeInMillis())));
    }
  }

  @Override
  public void wasEvalHere() throws ActivationException {
    if (OfflineStorage.getEvaluationTimestamp() != null) {
      throw new ActivationException(19, null);
    }
  }

  private SDKLicenseInfo activateWithServer(String serverUrl, String activationEmail) throws ActivationException {
    String savedEmail = ConfigHelper.getActivationEmail();
    String guid = null;
    final boolean emailChanged = savedEmail != null && savedEmail.length() != 0 && activationEmail != null && !activationEmail.equals(savedEmail);
    if (emailChanged) { // Activation e-mail changed, use a new GUID.
      guid = StringHelper.generateGuid();
    }

    final String originalGuid = ReportUtil.getGuid();

    if (emailChanged) {
      log.info("Detected change in License Server activation email, new GUID: {}", guid);
    }

    final Runnable finalizer = new Runnable() {
      @Override
      public void run() {
        resetActivationState();
      }
    };
    try {
      guid = (guid == null) ? originalGuid : guid;
      LicenseRequest request = new LicenseRequest(activationEmail, guid, savedEmail, originalGuid);
      Lease lease = LeaseManager.getInstance().acquireLease(serverUrl, request);
      LicenseResult info = LeaseMapper.toLicenseResult(lease);

      finalizer.run();
      return translateLicenseInfo(info);
    } catch (LeaseRejectedException e) {
      finalizer.run();
      throw e;
    } catch (ActivationException e) {
      throw e;
    } catch (LeaseServerException e) {
      throw new ActivationException(5, e, e.getLicensingMessage());
    } catch (Exception e) {
      throw new ActivationException(5, e, new LicensingMessage(e.getMessage()));
    }
  }

  static void resetActivationState() {
    String url = LeaseManager.getInstance().getServerUrl();
    LogUtil.setServerUrl(url);
    LogUtil.setLicenseState(1);
  }

  private static SDKLicenseInfo activateFromBytes(byte[] blob) throws ActivationException {
    File tempFile = LogUtil.writeTempLicenseFile(blob);
    LicenseResult info = findAndValidateLicenseFile(tempFile);
    tempFile.delete();
    if (info.isValid()) {
      File licenseFile = LogUtil.writeLicenseFile(blob);
      info = findAndValidateLicenseFile(licenseFile);
      LogUtil.setLicenseState(0);
      LogUtil.saveLicenseFile(licenseFile);
      OfflineStorage.setActivationTimestamp(formatUtcTimestamp(new Date()));
      return translateLicenseInfo(info);
    } else if (info.isFailed() && "Trial License expired.".equals(info.getError().getMessage())) {
      SDKLicenseInfo expired = translateLicenseInfo(info);
      throw new ActivationException(18, null, expired.getErrorMessage(), expired);
    } else {
      throw new ActivationException(translateLicenseInfo(info));
    }
  }

  private static LicenseResult findAndValidateLicenseFile(File tempFile) {
    LicenseResult info = findAndValidateLicenseFromSource(new FileLicenseProvider(tempFile.getAbsolutePath()));
    return info;
  }

  private static String formatUtcTimestamp(Date date) {
    TimeZone tz = TimeZone.getTimeZone("UTC");
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US); // quoted "T" is ISO 8601 literal
    df.setTimeZone(tz);

    return  df.format(date);
  }

  public static SDKLicenseInfoImpl translateLicenseInfo(LicenseResult info) {
    SDKLicenseInfoImpl.Builder b = new SDKLicenseInfoImpl.Builder();
    b.errorMessage(info.getError() != null ? info.getError().getLicensingMessage() : null);
    b.licenseType(info.getLicenseType());
    b.guid(info.getLicenseType() == LicenseType.UNLICENSED ? null : ReportUtil.getGuid());
    b.uid(info.getUid());
    b.valid(info.isValid());
    b.validFrom(info.getValidFrom());
    b.validUntil(info.getValidUntil());
    if (info.getSource() != null) {
      switch (info.getSource()) {
        case LICENSE_FILE:
          LicenseFileResult file = (LicenseFileResult) info;
          b.additionalInfo(file.getAdditionalInfo());
          b.areSeatsUnlimited(file.getSeats().isUnlimited());
          b.licenseeName(StringUtils.isEmpty(file.getLicenseeName()) ? file.getOrganization() : file.getLicenseeName());
          b.firstName(file.getFirstName());
          b.lastName(file.getLastName());
          b.licenseeOrganization(file.getOrganization());
          b.licenseFile(file.getLicenseFile());
          b.licenseLocation(file.getLicenseFile().toURI());
          b.licenseSource(LicenseSource.FILE);
          b.email(file.getEmail());
          b.numberOfSeats(file.getSeats().getCount() != null ? file.getSeats().getCount().intValue() : 0);
          b.orderId(file.getOrderId());
          b.zeroIds(file.getZeroId() == null ? null : Collections.singletonList(file.getZeroId()));
          b.accountIds(file.getAccountId() == null ? null : Collections.singletonList(file.getAccountId()));
          b.tags(file.getTags());
          b.activationTimestamp(OfflineStorage.getActivationTimestamp());
          break;
        case REMOTING:
          RemotingResult remotingResult = (RemotingResult) info;
          b.email(remotingResult.getEmail());
          b.guid(ReportUtil.getGuid());
          b.ide(remotingResult.getIde());
          b.licenseeName(remotingResult.getLicenseeName());
          b.licenseeOrganization(remotingResult.getLicenseeOrganization());
          b.licenseSource(remotingResult.getLicenseSource());
          b.licenseSourceRemoting(true);
          b.licenseType(remotingResult.getLicenseType());
          break;
        case LICENSE_SERVER:
          String url = ConfigHelper.getServerUrl();

          LicenseServerResult ls = (LicenseServerResult) info;
          b.licenseeName(ls.getLicenseeName());
          b.licenseeOrganization(ls.getLicenseeName());
          b.licenseLocation(dropLastPathSegment(url));
          b.licenseSource(LicenseSource.SERVER);
          b.email(ConfigHelper.getActivationEmail());
          b.offlineLease(ls.getOfflineLease());
          b.licenseServerVersion(ls.getServerVersion());
          b.licenseServerGuid(ls.getServerGuid());
          b.zeroIds(ls.getZeroIds());
          b.accountIds(ls.getAccountIds());
          b.orderId(ls.getOrderId());
          b.licenseServerSeatPoolType(ls.getSeatPoolType());
          b.licenseServerIsEvaluationLicense(ls.isEvaluationLicense());
          b.licenseServerLicenseValidFrom(ls.getLicenseValidFrom());
          b.licenseServerLicenseValidUntil(ls.getLicenseValidUntil());
          break;
        default:
          log.info("Unexpected license source: {}", info.getSource());
          break;
      }
    }
    return b.build();
  }

  private static String dropLastPathSegment(String url) {
    while (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    int idx = url.lastIndexOf('/');
    if (idx >= 0) {
      url = url.substring(0, idx);
    }
    return url;
  }

  private static void checkPropertyFileWritable() throws ActivationException {
    try {
      RebelConf.getPropertyResolver().checkCanWritePropertyFile();
    } catch (Exception e) {
      log.errorEcho(e.getMessage());
      throw new ActivationException(4, null);
    }
  }

  private static BouncyCastleProvider bouncyCastleProvider = AccessController.doPrivileged(new PrivilegedAction<BouncyCastleProvider>() {
    @Override
    public final BouncyCastleProvider run() {
      return new BouncyCastleProvider();
    }
  });

  public static synchronized BouncyCastleProvider bcp() {
    return bouncyCastleProvider;
  }

  public static synchronized void setBcp(BouncyCastleProvider bcp) {
    bouncyCastleProvider = bcp;
  }

  public static void init() {
  }

  public static LicenseResult findAndValidateLicenseFromSource(LicenseProvider provider) {

    LicenseResult result = LicenseResult.empty();
    try {
      result = provider.load();
      if (result == null) {
        result = LicenseResult.empty();
        throw new LeaseServerException("No valid license found.");
      }

      if (result.isFailed()) {
        return result;
      }

      LicenseValidator validator = new LicenseValidator();
      validator.validate(result);
      result.markValidated();

    } catch (LeaseServerException e) {
      result.recordError(e);
    }

    return result;
  }
}
