/*
 * Builds the report message sent when the product is configured, of type Configured. The shared
 * StatisticsMessage helpers each add their keys into the same message object: license and JVM
 * details, system properties, statistics and setup guide values. The configuration-specific keys
 * are then appended.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ConfiguredMessage {
  public static ReportMessage create(SDKLicenseInfo info, long firstConfiguredTime, boolean isDirectoryMonitored, UserMetadata userMetadata,
                                      JRebelMetadata jRebelMetadata, ReadOnlyPreferences ideProps, MetricsStatistics statistics) {
    ReportMessage values = new ReportMessage(MessageType.Configured, info);
    StatisticsMessage.licenceAndJvmValues(values, userMetadata, jRebelMetadata, ideProps);
    StatisticsMessage.systemPropertyValues(values);
    StatisticsMessage.statisticsValues(values, statistics);
    StatisticsMessage.setupGuideValues(values, ideProps);

    // config-specific props
    values.add("configured", String.valueOf(Boolean.TRUE));
    // The first-configured timestamp is stored as a UTC time string produced by the shared
    // StatisticsMessage formatter.
    values.add("configured.first-time", StatisticsMessage.toUtcTimeString(firstConfiguredTime));
    // The "monitored" key is added only when true; otherwise it is left out rather than sent as
    // false.
    if (isDirectoryMonitored) {
      values.add("monitored", String.valueOf(Boolean.TRUE));
    }
    return values;
  }
}
