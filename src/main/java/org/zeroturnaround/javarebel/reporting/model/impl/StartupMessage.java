/*
 * Builds the Startup message from the shared license, JVM, statistics and setup-guide values. It
 * then adds the first startup time and the total startup count that the caller supplies.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class StartupMessage {
  public static ReportMessage create(SDKLicenseInfo info, long firstStartupDateMillis, long startupCount, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, ReadOnlyPreferences ideProps, MetricsStatistics statistics) {
    ReportMessage values = new ReportMessage(MessageType.Startup, info);
    StatisticsMessage.licenceAndJvmValues(values, userMetadata, jRebelMetadata, ideProps);
    StatisticsMessage.systemPropertyValues(values);
    StatisticsMessage.statisticsValues(values, statistics);
    StatisticsMessage.setupGuideValues(values, ideProps);
    // startup-specific props
    values.add("startup.first-time", StatisticsMessage.toUtcTimeString(firstStartupDateMillis));
    // The count is sent as a decimal string, not as a number.
    values.add("startup.count-total", String.valueOf(startupCount));
    return values;
  }
}
