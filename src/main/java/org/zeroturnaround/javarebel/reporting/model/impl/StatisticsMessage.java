/*
 * Shared helpers that the message builders call to fill a ReportMessage with groups of properties.
 * These cover license and agent details, JVM and OS system properties, usage statistics and
 * setup-guide state. Personal license fields are added only when reporting consent has been given.
 * Otherwise the consent utility strips them, so consent decides what identifying data leaves the
 * process. All timestamps are formatted by the toUtcTimeString methods in one UTC pattern.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.JVMName;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.VMUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainer;
import org.zeroturnaround.javarebel.reporting.util.MetricsConsentUtil;

// Utility class for generating different statistic messages
public class StatisticsMessage {

  /**
   * Register messages skip the consent flag. An existing jrebel-version entry is kept rather than
   * overwritten by the metadata version.
   */
  public static void addCommonProperties(ReportMessage values, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, ReadOnlyPreferences ideProps) {
    SDKLicenseInfo info = values.getLicenseInfo();
    if (values.getType() != MessageType.Register) {
      values.add("reporting.consent", MetricsConsentUtil.hasGivenConsent(ideProps));
    }

    values.add("ide", StatisticsNormalizationUtil.normalizeIdeName(userMetadata.ide));
    if (!values.getProperties().containsKey("jrebel-version")) {
      values.add("jrebel-version", jRebelMetadata.version);
    }
    values.add("license-source", MessageHelper.getLicenseSource(info));
    values.add("license-type", MessageHelper.getLicenseType(info));
  }

  /**
   * native-agent is true only when rebel.native.image is set and non-empty. startup-mode is "ide"
   * only when rebel.env.ide is non-empty and "cli" otherwise, including when it is unset.
   */
  public static void systemPropertyValues(ReportMessage values) {
    // jvm & os properties
    values.add("jvm.version", System.getProperty("java.version")).add("jvm.generation", StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version"))).add("jvm.vendor", System.getProperty("java.vendor"))
          .add("jvm.name", JVMName.detect()).add("jvm.version.runtime", System.getProperty("java.runtime.version"))
          .add("os.name", System.getProperty("os.name")).add("os.arch", System.getProperty("os.arch"))
          .add("jvm.bitness", getJvmBitness())
          .add("native-agent", !System.getProperty("rebel.native.image", "").isEmpty())
          .add("startup-mode", System.getProperty("rebel.env.ide", "").isEmpty() ? "cli" : "ide");
  }

  /**
   * Consent is read once at the start. The same value then drives both the reporting.consent
   * property and the choice between adding and removing personal data.
   */
  public static void licenceAndJvmValues(ReportMessage values, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, ReadOnlyPreferences ideProps) {
    SDKLicenseInfo info = values.getLicenseInfo();
    boolean hasMetricsConsent = MetricsConsentUtil.hasGivenConsent(ideProps);
    // License and Agent properties
    values.add("guid", info.getGuid());
    // Unlimited seats are sent as the string "unlimited"; otherwise the numeric seat count is
    // sent.
    values.add("seat-count", info.areSeatsUnlimited() ? "unlimited" : info.getNumberOfSeats());
    // The activation timestamp is sent only for evaluation messages and only when one exists.
    if (values.isEval() && info.getActivationTimestamp() != null) {
      values.add("activated", info.getActivationTimestamp());
    }
    values.add("jrebel-core", jRebelMetadata.core);
    values.add("log.agent.level", jRebelMetadata.logLevel);
    // Remote-sourced licenses report cloud platform, Docker and Vagrant detection instead of IDE
    // product details.
    if (info.isLicenseSourceRemoting()) {
      addPaasProviderValues(values);
      values.add("remote.docker", VMUtil.runsInDocker());
      values.add("remote.vagrant", VMUtil.isVagrantDetected());
    } else {
      values.add("ide-product", userMetadata.ideProduct).add("ide-version", userMetadata.ideVersion).add("ide-plugin-version", userMetadata.idePluginVersion);
    }

    // license server properties
    if (info.getLicenseSource() == LicenseSource.SERVER) {
      // The server version is added only when it is non-blank, but the offline-seat flag is always
      // added for server licenses.
      if (!MessageHelper.isBlank(info.getLicenseServerVersion())) values.add("license-server-version", info.getLicenseServerVersion());
      values.add("license-server.offline-seat", info.isOfflineLease());
    }

    if (!MessageHelper.isBlank(info.getTags())) values.add("license.tags", info.getTags());

    values.add("reporting.consent", hasMetricsConsent);

    // Without consent, personal fields are removed again, including any that earlier steps may
    // have put into the message.
    if (hasMetricsConsent) {
      addPersonalLicenseInformation(values, info, userMetadata);
    } else {
      MetricsConsentUtil.removePersonalLicenseInformation(values);
    }
  }

  /**
   * Adds the identifying license and user fields. order-uid is sent only when an email is present,
   * and first and last name are sent only as a pair when both are non-blank.
   */
  private static void addPersonalLicenseInformation(ReportMessage values, SDKLicenseInfo info, UserMetadata userMetadata) {
    values.addIdentifyOnly("$username", userMetadata.rebelUser);
    if (info.getEMail() != null) {
      values.addIdentifyOnly("$email", info.getEMail());
      if (info.getOrderId() != null) {
        values.addIdentifyOnly("order-uid", info.getOrderId());
      }
    }
    if (!MessageHelper.isBlank(info.getFirstName()) && !MessageHelper.isBlank(info.getLastName())) {
      values.addIdentifyOnly("$first_name", info.getFirstName());
      values.addIdentifyOnly("$last_name", info.getLastName());
    }
    if (!MessageHelper.isBlank(info.getZeroIds())) {
      values.addIdentifyOnly("zero-ids", info.getZeroIds());
    }
    if (!MessageHelper.isBlank(info.getAccountIds())) {
      values.addIdentifyOnly("account.id", info.getAccountIds());
    }

    values.addIdentifyOnly("organization", info.getLicenseeOrganization());

    if (info.getLicenseSource() == LicenseSource.SERVER) {
      if (!MessageHelper.isBlank(info.getLicenseServerGuid())) {
        values.addIdentifyOnly("license-server-guid", info.getLicenseServerGuid());
      }
    }

    values.addIdentifyOnly("license.uid", info.getUid());

    // An invalid license sends both validity fields as null rather than omitting them.
    if (!info.isValid()) {
      // invalid license: validity times are left empty
      values.addIdentifyOnly("license.valid-from", null);
      values.addIdentifyOnly("license.valid-until", null);
    } else {
      // Server licenses take their validity window from the license server getters rather than
      // from the license's own dates.
      if (info.getLicenseSource() == LicenseSource.SERVER) {
        values.addIdentifyOnly("license.valid-from", toUtcTimeString(info.getLicenseServerLicenseValidFrom()));
        values.addIdentifyOnly("license.valid-until", toUtcTimeString(info.getLicenseServerLicenseValidUntil()));
      } else {
        values.addIdentifyOnly("license.valid-from", toUtcTimeString(info.getValidFrom()));
        // A null end date is reported as the literal "perpetual".
        values.addIdentifyOnly("license.valid-until", info.getValidUntil() == null ? "perpetual" : toUtcTimeString(info.getValidUntil().getTimeInMillis()));
      }
    }
  }

  /**
   * Hours saved count both local redeploys and remote syncs, multiplied by the per-redeploy
   * duration. For example, 10 redeploys plus 2 syncs at 300 seconds each gives 12 × 300 / 3600 =
   * 1.0 hours. The redeploy-count properties below exclude syncs.
   */
  public static void statisticsValues(ReportMessage values, MetricsStatistics statistics) {
    values.add("history-length-in-days", String.valueOf(statistics.getHistoryLengthInDays()));
    values.add("redeploy-duration-seconds", String.valueOf(statistics.getRedeployLengthInSeconds()));

    // 30days figures
    int redeployCount30 = statistics.getRedeployCountLast30Days() + statistics.getRemoteSyncCountLast30Days();
    values.add("hours-saved-last-30-days", String.valueOf(redeployCount30 * statistics.getRedeployLengthInSeconds() / 3600f));

    int redeployCount365 = statistics.getRedeployCountLast365Days() + statistics.getRemoteSyncCountLast365Days();
    values.add("hours-saved-last-365-days", String.valueOf(redeployCount365 * statistics.getRedeployLengthInSeconds() / 3600f));

    values.add("redeploy-count-last-30-days", String.valueOf(statistics.getRedeployCountLast30Days()));
    values.add("redeploy-count-last-365-days", String.valueOf(statistics.getRedeployCountLast365Days()));

    long lastRedeploy = statistics.getLastRedeployTime();
    // A time of zero or less means no redeploy has been recorded, and the property is skipped.
    if (lastRedeploy > 0) {
      values.add("reload.latest-time", toUtcTimeString(lastRedeploy));
    }

    UsedContainer[] usedContainers = statistics.getUsedContainers();
    // Only the first container in the array is reported. Its main class and jar are sent only when
    // its name is exactly "UNKNOWN".
    if (usedContainers.length > 0) {
      UsedContainer container = usedContainers[0];
      // app-server
      values.add("app-server", container.name);
      values.add("app-server-version", container.version);
      if ("UNKNOWN".equals(container.name)) {
        values.add("app-server.main-class", container.mainClass);
        values.add("app-server.main-jar", container.mainJar);
      }
    }
  }

  /**
   * Both values go through addIfNotNull, so a preference that yields null is left out of the
   * message.
   */
  static void setupGuideValues(ReportMessage values, ReadOnlyPreferences ideProps) {
    values.addIfNotNull("ide.setup-guide.state", ideProps.get("ide.setup-guide.state"));
    values.addIfNotNull("ide.setup-guide.pilot-no-browser", ideProps.getBoolean("ide.setup-guide.pilot-no-browser"));
  }

  // Standard format for packing timestamps.
  public static String toUtcTimeString(Calendar calendar) {
    // A null calendar yields null instead of throwing.
    if (calendar == null) {
      return null;
    }
    return toUtcTimeString(calendar.getTimeInMillis());
  }

  /**
   * A new formatter is made on each call because SimpleDateFormat is not thread-safe. Locale.US
   * keeps the digits ASCII. For example, 86400000 becomes "1970-01-02T00:00:00", with no
   * milliseconds or zone marker.
   */
  public static String toUtcTimeString(long timeIntMsec) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(timeIntMsec);
  }

  /**
   * Matching is by prefix, so "openshift-v3" sets paas.openshift=true. An unrecognized, unset or
   * unreadable property adds nothing.
   */
  private static void addPaasProviderValues(ReportMessage values) {
    String paas;
    try {
      paas = System.getProperty("rebel.cloud.platform");
    } catch (SecurityException se) {
      return;
    }
    if (paas == null) {
      return;
    }

    if (paas.startsWith("cloudfoundry")) {
      values.add("paas.cloud-foundry", Boolean.TRUE);
    } else if (paas.startsWith("openshift")) {
      values.add("paas.openshift", Boolean.TRUE);
    } else if (paas.startsWith("hana")) {
      values.add("paas.hana-cloud", Boolean.TRUE);
    }
  }

  /**
   * Falls back to "unknown" on JVMs that do not define sun.arch.data.model.
   */
  private static String getJvmBitness() {
    String bitness = System.getProperty("sun.arch.data.model");
    if (bitness == null) {
      return "unknown";
    }
    return bitness;
  }
}
