/*
 * Builds the report message sent when a license is activated. It fills a ReportMessage of type
 * Activate through the shared StatisticsMessage helpers (license and JVM values, system
 * properties, usage statistics, setup-guide state), then appends activation-only entries and the
 * caller's extra properties. Preferences are only read here.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ActivateMessage {

  /**
   * Serves both as the preference key that is read and as the property name written into the
   * message.
   */
  public static final String REGISTERED_VIA_KEY = "registered-via";

  /**
   * This method only reads this flag and never writes it, so the first-activation marker stays
   * true until the flag is stored as true.
   */
  public static final String IS_FIRST_SENT = "activate.is-first.sent";
  public static final String IS_FIRST = "activate.is-first";

  public static ReportMessage create(SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, ReadOnlyPreferences ideProps, MetricsStatistics statistics, Map<String, Object> additionalProperties) {
    ReportMessage values = new ReportMessage(MessageType.Activate, info);
    StatisticsMessage.licenceAndJvmValues(values, userMetadata, jRebelMetadata, ideProps);
    StatisticsMessage.systemPropertyValues(values);
    StatisticsMessage.statisticsValues(values, statistics);
    StatisticsMessage.setupGuideValues(values, ideProps);

    // activation-specific props.
    String via = ideProps.get(REGISTERED_VIA_KEY);
    // A missing or blank value leaves the property out entirely instead of sending an empty
    // string.
    if (!MessageHelper.isBlank(via)) {
      values.add(REGISTERED_VIA_KEY, via);
    }

    // The map must not be null because it is iterated directly; entries whose value is null go
    // through addIfNotNull.
    for (Map.Entry<String, Object> addProp : additionalProperties.entrySet()) {
      values.addIfNotNull(addProp.getKey(), addProp.getValue());
    }

    // flag indicating if it's a first activation. TRACK-ONLY: changing this shouldn't update the value in mixpanel.
    values.addTrackOnly(IS_FIRST, !ideProps.getBoolean(IS_FIRST_SENT, false));
    // This has to run after systemPropertyValues, which adds native-agent, so that Activate
    // messages never carry that key.
    values.remove("native-agent");
    return values;
  }
}
