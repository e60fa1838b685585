/*
 * Builds the weekly TechStack report and provides the filter that StatsMessage uses to keep
 * framework properties out of the daily Stats message. create dates the message at the end of the
 * Sunday that closes the period. It copies every "frameworks." property from each given daily,
 * then adds the JVM languages flagged true in a snapshot of the writable preferences.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;

public class TechStackMessage {

  public static ReportMessage create(SDKLicenseInfo info, UserMetadata uservalues,
                                     JRebelMetadata rebelMetadata, Preferences writablePreferences,
                                     Calendar startOfTimePeriod,
                                     List<Daily> dailyList) {
    ReportMessage values = new ReportMessage(MessageType.TechStack, info);
    values.setTimestamp(timestampForEndOfWeek(startOfTimePeriod));
    addFrameworkProperties(values, dailyList);
    addLanguageProperties(values, writablePreferences.snapshot());
    return values;
  }

  /**
   * Steps forward one day at a time until Sunday; a start that is already a Sunday stays on that
   * day, and a Wednesday start moves four days ahead.
   */
  private static String timestampForEndOfWeek(Calendar startOfTimePeriod) {
    Calendar endOfTimePeriod =Time.calendar();
    endOfTimePeriod.setTime(startOfTimePeriod.getTime());

    while (endOfTimePeriod.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) { // Go forward to next Sunday...
      endOfTimePeriod.add(Calendar.DAY_OF_WEEK, 1);
    }

    // The date is formatted in Time.timeZone() but given a literal "Z" suffix, so the end-of-day
    // time is labelled UTC whatever that zone is.
    SimpleDateFormat sdf = new SimpleDateFormat(StatsMessage.DATE_FORMAT);
    sdf.setTimeZone(Time.timeZone());
    String timestamp = sdf.format(endOfTimePeriod.getTime()) + "T23:59:59.999Z"; // Sunday has time of the end of day
    return timestamp;
  }

  private static void addFrameworkProperties(ReportMessage values, List<Daily> dailyList) {
    // Dailies are visited in list order, so the same framework key found on several days is added
    // once per day it appears.
    for (Daily daily : dailyList) {
      for (Map.Entry<String, String> e : daily.getProperties().entrySet()) {
        if (!isTechStackProperty(e.getKey())) continue;

        values.add(e.getKey(), e.getValue());
      }
    }
  }

  private static boolean isTechStackProperty(String name) {
    return name.startsWith("frameworks.");
  }

  private static void addLanguageProperties(ReportMessage values, PreferencesSnapshot snapshot) {
    for (Map.Entry<String, String> e : JVMLanguageStatsListener.getJvmLangStats(snapshot).entrySet()) {
      // Boolean.valueOf accepts "true" in any case and treats null or any other text as false, so
      // only enabled languages are added, each with the value "true".
      if (Boolean.valueOf(e.getValue()))
        values.add(e.getKey(), "true");
    }
  }

  /**
   * Despite the name, the result is a copy of properties with every "frameworks." key removed; the
   * input map is left unchanged because removal goes through the copy's key iterator.
   */
  public static Map<String, String> filterTechStackProperties(Map<String, String> properties) {
    Map<String, String> filtered = new HashMap<String, String>(properties);
    Iterator<String> keys = filtered.keySet().iterator();
    while (keys.hasNext()) {
      if (isTechStackProperty(keys.next()))
        keys.remove();
    }
    return filtered;
  }

}
