package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class MulticastMessage {

  public static ReportMessage create(Licensing.SDKLicenseInfo sdkLicenseInfo,
      UserMetadata metadata, JRebelMetadata jrebelMetadata, Preferences prefs, MetricsStatistics metrics) {

    ReportMessage values = new ReportMessage(MessageType.Multicast, sdkLicenseInfo);
    StatisticsMessage.licenceAndJvmValues(values, metadata, jrebelMetadata, prefs);
    StatisticsMessage.systemPropertyValues(values);
    StatisticsMessage.statisticsValues(values, metrics);
    values.add("multicast", StatisticsMessage.toUtcTimeString(Time.currentTimeMillis()));

    return values;
  }
}
