/*
 * Builds the daily Stats report message from one day's metrics, the stored preferences and the
 * license info. create picks an IDE or an agent message and stamps it with the last millisecond of
 * the day. It then lets StatisticsMessage fill the shared licence, JVM, system-property,
 * statistics and setup-guide values, and after that addStatsProperties appends the day's counters
 * and a long run of preference-backed fields. Preferences are read from the snapshot, while
 * writablePreferences is written here only for the first-sent marker and is also handed to
 * FirstReloadUtil. Small helpers derive the framework, proxy, timestamp, reload-total and
 * startup-total values.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import com.talnolio.http.proxy.ProxySource;
import com.talnolio.http.proxy.ProxyType;
import com.talnolio.javarebel.conf.RebelConf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.IdeStatsReportMessage;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainer;
import org.zeroturnaround.javarebel.reporting.util.WorkspaceCountPreferenceUtil;

public class StatsMessage {

  /**
   * Day pattern shared with TechStackMessage; getDailyMillisTimestamp parses a day's ISO date with
   * it in UTC.
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd";

  public static ReportMessage create(SDKLicenseInfo info,
                                     MetricsStatistics.Daily daily,
                                     UserMetadata uservalues,
                                     JRebelMetadata rebelMetadata,
                                     PreferencesSnapshot preferences,
                                     Preferences writablePreferences,
                                     MetricsStatistics metricStatistics,
                                     boolean sentByIde) {
    // Delegates with checkProperties set to false, so an IDE message is built without that check.
    return create(info, daily, uservalues, rebelMetadata, preferences, writablePreferences, metricStatistics, sentByIde, false);
  }


  public static ReportMessage create(SDKLicenseInfo info,
                                     MetricsStatistics.Daily daily,
                                     UserMetadata uservalues,
                                     JRebelMetadata rebelMetadata,
                                     PreferencesSnapshot preferences,
                                     Preferences writablePreferences,
                                     MetricsStatistics metricStatistics,
                                     boolean sentByIde,
                                        boolean checkProperties) {
    ReportMessage values;
    // An IDE-sent message is an IdeStatsReportMessage that also receives checkProperties;
    // otherwise a plain ReportMessage is used and checkProperties is ignored.
    if (sentByIde) {
      values = new IdeStatsReportMessage(MessageType.Stats, info, checkProperties);
    } else {
      values = new ReportMessage(MessageType.Stats, info);
    }
    // The timestamp is the day's ISO date plus the last millisecond of that day, marked as UTC, so
    // the report is dated at the close of the day it describes.
    values.setTimestamp(daily.getDate().asIsoString() + "T23:59:59.999Z");
    StatisticsMessage.licenceAndJvmValues(values, uservalues, rebelMetadata, preferences);
    StatisticsMessage.systemPropertyValues(values);
    StatisticsMessage.statisticsValues(values, metricStatistics);
    StatisticsMessage.setupGuideValues(values, preferences);
    // Runs after the shared StatisticsMessage values, so the stats-specific fields are added last.
    addStatsProperties(values,
      daily,
      metricStatistics,
      preferences,
      writablePreferences,
      info,
      sentByIde);
    return values;
  }

  private static void addStatsProperties(ReportMessage values,
                                         Daily daily,
                                         MetricsStatistics metricStatistics,
                                         PreferencesSnapshot preferences,
                                         Preferences writablePreferences,
                                         SDKLicenseInfo licenseInfo,
                                         boolean sentByIde) {
    // The for-date is the day being reported, taken as midnight UTC, while latest-time is the
    // current time when the message is built.
    values.add("started", String.valueOf(Boolean.TRUE));
    values.add("stats.for-date", MessageHelper.getUTCTimestampFor(daily.getDate().asIsoString(), DATE_FORMAT));
    values.add("stats.latest-time", MessageHelper.getTimestampFor(Time.date()));

    values.add("app-size.reloadable-classes", daily.getStat(MetricsStatistics.DailyStatType.RELOADABLE_CLASSES));
    values.add("app-size.max-heap-size", daily.getStat(MetricsStatistics.DailyStatType.MAX_HEAP_SIZE));
    values.add("app-size.max-memory-used", daily.getStat(MetricsStatistics.DailyStatType.MAX_MEMORY_USED));

    // The total is looked up with a cutoff at the end of the reported day (see
    // getDailyMillisTimestamp), not at the current time.
    values.add("reload.count-total", String.valueOf(getTotalReloadCountForDaily(metricStatistics, daily)));
    int dailyReloadCount = daily.getStat(MetricsStatistics.DailyStatType.RELOAD);
    int dailyStartupCount = daily.getStat(MetricsStatistics.DailyStatType.STARTUP);
    values.add("reload.count", dailyReloadCount);
    values.add("startup.count", dailyStartupCount);
    values.add("startup.count-total", String.valueOf(adjustedStartupCount(daily, metricStatistics, preferences)));
    // With zero startups the ratio falls back to the raw reload count instead of dividing by zero;
    // for example, 10 reloads and 4 startups give 2.5, and 10 reloads with 0 startups give 10.0.
    values.add("reloads-per-startup", dailyStartupCount == 0 ? (double) dailyReloadCount : (double) dailyReloadCount / dailyStartupCount);
    values.add("startup.time-to-read-redeploy-stats", metricStatistics.getTimeToReadRedeployStats());
    values.addIfNotNull("framework", calculateFramework(daily));
    values.add("rebel-xml.global-path-var-count", getProjectPathVariableCountInRebelProperties());

    //This is tomcat specific stuff
    UsedContainer[] container = metricStatistics.getUsedContainers();
    // Deploy and restart timing fields are added only when a container list exists, is non-empty,
    // and its first entry is named exactly "TOMCAT".
    if (container != null && container.length > 0 && "TOMCAT".equals(container[0].name)) {
      values.add("average-time-by-deploy", daily.getAverageTimeByDeploy());
      values.add("average-time-by-restart", daily.getAverageTimeByStart());
      values.add("time-saved-by-deploy", daily.getAverageTimeSavedByDeploy());
      values.add("time-saved-by-restart", daily.getAverageTimeSavedByStart());
      values.add("development-pattern", daily.getDevelopmentPattern());
    }

    // filterTechStackProperties returns a copy without the "frameworks." keys, so this loop copies
    // the day's remaining properties into the message.
    Map<String, String> techStackProperties = TechStackMessage.filterTechStackProperties(daily.getProperties());
    for (Map.Entry<String, String> keyValue : techStackProperties.entrySet()) {
      values.add(keyValue.getKey(), keyValue.getValue());
    }

    Map<String, String> firstReloadProperties = FirstReloadUtil.createPropertiesForStatsMessage(metricStatistics, preferences, writablePreferences);
    for (Map.Entry<String, String> keyValue : firstReloadProperties.entrySet()) {
      values.add(keyValue.getKey(), keyValue.getValue());
    }

    Map<String, String> xrebelProperties = XRebelUtil.getXRebelStats(preferences);
    for (Map.Entry<String, String> keyValue : xrebelProperties.entrySet()) {
      values.add(keyValue.getKey(), keyValue.getValue());
    }

    Map<String, String> debuggerProperties = DebuggerUtil.getDebuggerStats(preferences);
    for (Map.Entry<String, String> keyValue : debuggerProperties.entrySet()) {
      values.add(keyValue.getKey(), keyValue.getValue());
    }
    values.add("ide.projects-with-jrebel", preferences.getInt("ide.projects-with-jrebel", 0));
    values.add("ide.rebel-xml.project-path-variables", preferences.getInt("ide.rebel-xml.project-path-variables", 0));
    addTimestampPreference(values, preferences, "ide.rebel-xml.uses-project-path");
    addTimestampPreference(values, preferences, "ide.rebel-xml.uses-workspace-path");

    addTimestampPreference(values, preferences, "rebel-xml.global-path-var-resolved");
    values.addIfNotNull("rebel-xml.generated-by", preferences.get("rebel-xml.generated-by"));
    values.addIfNotNull("rebel-xml.build-tool-version", preferences.get("rebel-xml.build-tool-version"));
    values.addIfNotNull("rebel-xml.plugin-version", preferences.get("rebel-xml.plugin-version"));

    // The key is decoded at runtime, and only the presence of a preference under it is reported,
    // always as true, never its stored value.
    String lsErrorFootPrintKey = new String(Base64.decodeBase64("bGljZW5zZS1zZXJ2ZXIuZGF0ZXV0aWwtZXJyb3I="));
    String lsErrorFootPrintValue = preferences.get(lsErrorFootPrintKey);
    if (lsErrorFootPrintValue != null) {
      values.add(lsErrorFootPrintKey, Boolean.TRUE);
    }

    Map<String, Object> remoteStatsProperties = RemoteStatsUtil.getStats(preferences);
    for (Map.Entry<String, Object> keyValue : remoteStatsProperties.entrySet()) {
      values.add(keyValue.getKey(), keyValue.getValue());
    }

    values.addIfNotNull("ide.startup-scenario", preferences.get("ide.startup-scenario"));

    // The first-sent flag is stored before the message goes out, so the
    // "first" marker is reported at most once. Skipped for remoting licenses.
    boolean statsIsFirstSent = preferences.getBoolean("stats.is-first.sent", false);
    // The check reads the snapshot while the write goes to writablePreferences, and a remoting
    // license neither sets the flag nor adds the marker.
    if (!statsIsFirstSent && !licenseInfo.isLicenseSourceRemoting()) {
      writablePreferences.putBoolean("stats.is-first.sent", true);
      values.addTrackOnly("stats.is-first", true);
    }

    // Added only when the preference exists, so an unset value is not reported as false.
    if (preferences.containsKey("ide.notifications.disabled"))
      values.add("ide.notifications.disabled", preferences.getBoolean("ide.notifications.disabled", false));

    values.addIfNotNull("ide.agent.source", preferences.get("ide.agent.source"));
    addTimestampPreference(values, preferences, "ide-protocol.latest-message");
    addTimestampPreference(values, preferences, "ide.switched-to-nightly");
    addTimestampPreference(values, preferences, "ide.settings-imported");
    values.add("stats.sent-by", sentByIde ? "ide" : "agent");

    // Both the enable time and the count depend on the time key being present; the count defaults
    // to 0.
    if (preferences.containsKey("ide.agent.auto-enable-time")) {
      addTimestampPreference(values, preferences, "ide.agent.auto-enable-time");
      values.add("ide.agent.auto-enable-count", preferences.getLong("ide.agent.auto-enable-count", 0L));
    }

    addTimestampPreference(values, preferences, "ide.hybris.ant-notif-shown");
    addTimestampPreference(values, preferences, "ide.hybris.ant-notif-clicked");

    values.addIfNotNull("ide.agent.autoswitch.reason", preferences.get("ide.agent.autoswitch.reason"));
    addTimestampPreference(values, preferences, "ide.agent.autoswitch.time");

    addTimestampPreference(values, preferences, "ide.redeploy-time-config.shown");
    addTimestampPreference(values, preferences, "ide.redeploy-time-config.submitted");

    // These two flags are reported only when the license comes from a license server.
    if (licenseInfo.getLicenseSource() == LicenseSource.SERVER) {
      values.add("license-server.bulk-stats", preferences.getBoolean("license-server.bulk-stats", false));
      values.add("ide.ls.autorenew-offline", preferences.getBoolean("ide.ls.autorenew-offline", false));
    }

    //State of reporting
    values.add("reporting.consent", preferences.getBoolean("reporting.consent", false));
    values.addIfNotNull("reporting.consent-type", preferences.get("reporting.consent-type", null));
    addTimestampPreference(values, preferences, "reporting.consent-time");

    addLastUsedProxyProvider(values, preferences, ProxySource.AGENT_LICENSING);
    addLastUsedProxyProvider(values, preferences, ProxySource.IDE_LICENSING);
    addLastUsedProxyProvider(values, preferences, ProxySource.AGENT_MIXPANEL);
    addLastUsedProxyProvider(values, preferences, ProxySource.IDE_MIXPANEL);
    addOnlyProxyTypesInUse(values, preferences);
    // The stored workspace usage string is parsed into a map of last-used times, with an empty
    // string when unset, and only workspaces used in the last 30 days are counted.
    Map<String, Long> workspacesUsed = WorkspaceCountPreferenceUtil.parseWorkspacesLastUsed(preferences.get("ide.eclipse.workspace.count", ""));
    values.add("ide.eclipse.workspace.count", WorkspaceCountPreferenceUtil.getWorkspacesUsedInLast30Days(workspacesUsed));
    values.add("ide.intellij.active-agents", preferences.get("ide.intellij.active-agents"));
    values.add("ide.rebel-xml.id.source", preferences.get("ide.rebel-xml.id.source"));
    values.add("ide.rebel-xml.groupid.available", preferences.get("ide.rebel-xml.groupid.available"));
    values.add("ide.rebel-xml.artifactid.available", preferences.get("ide.rebel-xml.artifactid.available"));
    values.add("ide.rebel-xml.artifactid.match", preferences.get("ide.rebel-xml.artifactid.match"));
  }

  /**
   * Returns the first name, in this fixed order, that has a "frameworks.<name>" property; for
   * example, with both frameworks.gwt and frameworks.spring-beans present the result is "gwt".
   * Returns null when none is present.
   */
  private static String calculateFramework(Daily daily) {
    for (String name : Arrays.asList("hybris", "liferay", "wicket", "gwt", "struts", "spring-boot", "spring-beans", "ejb")) {
      String version = daily.getProperties().get("frameworks." + name);
      // The rename happens before the null check, so a spring-beans match is reported as "spring".
      if (name.equals("spring-beans"))
        name = "spring"; // more readable name in stats
      if (version != null)
        return name;
    }
    return null;
  }

  /**
   * Reports one password flag per proxy type, true if any proxy source using that type has a
   * password; for example, two sources on the same type with false and then true give true.
   * Sources missing either the type or the password flag are skipped.
   */
  private static void addOnlyProxyTypesInUse(ReportMessage values, PreferencesSnapshot preferences) {
    Map<ProxyType, Boolean> proxyTypeHasPassword = new HashMap<ProxyType, Boolean>();

    for (ProxySource proxySource : ProxySource.values()) {
      ProxyType proxyType = ProxyType.getProxyType(preferences.get(proxySource.getMetricsName()));
      Boolean hasPassword = preferences.getBoolean(proxySource.getMetricsPasswordName());
      if (proxyType == null || hasPassword == null) {
        continue;
      }

      if (!proxyTypeHasPassword.containsKey(proxyType)) {
        proxyTypeHasPassword.put(proxyType, hasPassword);
        continue;
      }

      // At least one pass with password for the proxy type already found, skip
      if (!proxyTypeHasPassword.get(proxyType)) {
        proxyTypeHasPassword.put(proxyType, hasPassword);
      }
    }

    // Keys come from a HashMap, so the order in which the flags are added is not fixed.
    for (ProxyType proxyType : proxyTypeHasPassword.keySet()) {
      values.addIfNotNull(proxyType.getMetricsPasswordName(), proxyTypeHasPassword.get(proxyType));
    }
  }

  /**
   * The stored value is mapped through ProxyType, and null is passed when it does not resolve to a
   * type, so only a recognized type's metrics name is reported.
   */
  private static void addLastUsedProxyProvider(ReportMessage values, PreferencesSnapshot preferences, ProxySource proxySource) {
    ProxyType proxyType = ProxyType.getProxyType(preferences.get(proxySource.getMetricsName()));
    values.addIfNotNull(proxySource.getMetricsName(), proxyType == null ? null : proxyType.getMetricsName());
  }

  /**
   * A missing or non-positive time (default 0) adds nothing; a positive epoch-millisecond value is
   * added as a UTC time string.
   */
  private static void addTimestampPreference(ReportMessage values, PreferencesSnapshot preferences, String key) {
    long time = preferences.getLong(key, 0);
    if (time > 0) {
      values.add(key, StatisticsMessage.toUtcTimeString(time));
    }
  }

  /**
   * 86,400,000 ms.
   */
  private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;

  private static long getTotalReloadCountForDaily(MetricsStatistics metricStatistics, Daily daily) {
    return metricStatistics.getTotalRedeployCount(getDailyMillisTimestamp(daily));
  }

  /**
   * Parsing the day as UTC midnight and adding one day gives the first millisecond of the
   * following day; for day D the result is midnight UTC at the start of D+1. A parse failure falls
   * back to the current time.
   */
  private static long getDailyMillisTimestamp(Daily daily) {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(StatsMessage.DATE_FORMAT, Locale.US);
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      // The founding point for daily stats is the beginning of the
      // day and therefore the end of the day is one day later.
      // The *find* procedure for redeploy count should thus check the
      // same range.
      return sdf.parse(daily.getDate().asIsoString()).getTime() + ONE_DAY_MS;
    } catch (ParseException pe) {
      return Time.currentTimeMillis();
    }
  }

  /**
   * Counts keys starting with "rebel.projectpath." in the file properties from RebelConf; each key
   * is cast to String, so a non-String key throws ClassCastException.
   */
  private static int getProjectPathVariableCountInRebelProperties() {
    int counter = 0;

    Properties rebelProperties = RebelConf.getPropertyResolver().getFileProperties();
    Enumeration<?> e = rebelProperties.keys();

    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      if (key.startsWith("rebel.projectpath."))
        counter++;
    }
    return counter;
  }

  /**
   * Returns the last recorded startup count minus the startup events of the days
   * after the given daily, as those are already included in the recorded count.
   */
  private static long adjustedStartupCount(Daily daily, MetricsStatistics metricsStatistics, PreferencesSnapshot preferences) {
    // The stored count is a string parsed with Long.valueOf and defaults to "0"; a non-numeric
    // value throws NumberFormatException.
    long startupCount = Long.valueOf(preferences.get("last-startup-count", "0"));

    // Startup event count does not need adjusting if there are no daily statistics
    // after the given day.
    List<Daily> allStats = metricsStatistics.getDailyStatistics(daily.getDate(), LocalDate.now().plusDays(1));
    // The range runs from the daily's date through tomorrow, so a single entry means only the
    // given day itself is present.
    if (allStats.size() <= 1) {
      return startupCount;
    }

    // Startup event count is modified by removing the startup events of later days.
    // The 'daily' itself is not included.
    boolean subtracting = false;
    // Matching uses reference equality, so subtraction starts only after the entry that is the
    // same object as daily. For example, a recorded 50 with later days of 3 and 2 startups gives
    // 45; if no entry is that object, 50 is returned unchanged.
    for (Daily currentDaily : allStats) {
      if (subtracting) {
        startupCount -= currentDaily.getStartupCount();
        continue;
      } else if (currentDaily == daily) {
        subtracting = true;
        continue;
      }
    }

    return startupCount;
  }
}
