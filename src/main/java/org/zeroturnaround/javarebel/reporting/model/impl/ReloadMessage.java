/*
 * Builds the Reload message from the shared license, JVM, statistics and setup-guide values plus
 * reload-only properties. Unlike the other builders, it writes to the preferences: the first time
 * it runs for a non-remote license, it stores a flag so the first-reload marker is sent only once.
 * Reads that decide this go through a snapshot taken at entry, while writes go to the live
 * preferences.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ReloadMessage {
  public static ReportMessage create(SDKLicenseInfo info, Preferences ideProps, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics statistics) {
    // The snapshot is taken before any write so that the first-reload check reads the state as it
    // was when this call began.
    ReadOnlyPreferences commitedProps = ideProps.snapshot();

    ReportMessage values = new ReportMessage(MessageType.Reload, info);
    StatisticsMessage.licenceAndJvmValues(values, userMetadata, jRebelMetadata, commitedProps);
    StatisticsMessage.systemPropertyValues(values);
    StatisticsMessage.statisticsValues(values, statistics);
    StatisticsMessage.setupGuideValues(values, ideProps);
    // reload-specific props
    values.add("reloaded", String.valueOf(Boolean.TRUE));
    Map<String, String> map = FirstReloadUtil.createPropertiesForReloadMessage(statistics, commitedProps, ideProps);
    for (Map.Entry<String, String> e : map.entrySet())values.add(e.getKey(), e.getValue());
    // A value of zero or less means no saved redeploy has been recorded, so the property is
    // omitted.
    if (statistics.getFirstSavedRedeploy() > 0) {
      values.add("reload.first-time", StatisticsMessage.toUtcTimeString(statistics.getFirstSavedRedeploy()));
    }
    // Licenses from a remote source never get the first-reload marker, and the preference is left
    // untouched.
    if (info.isLicenseSourceRemoting() == false) {
      // Only ping mixpanel indicating first reload for non-remote licenses
      final String key = "reload.is-first.sent";
      // Once the flag is true, later Reload messages omit reload.is-first entirely rather than
      // sending false.
      if (commitedProps.getBoolean(key, false) == false) {
        ideProps.putBoolean(key, true);
        // flag indicating if it's a first reload. TRACK-ONLY: changing
        // this shouldn't update the value in mixpanel.
        values.addTrackOnly("reload.is-first", true);
      }
    }
    return values;
  }
}
