/*
 * Reports the minutes between the install timestamp and the first saved redeploy as a
 * time-to-reload property. The stats message and the reload message each have their own flag key.
 * The flag is checked in the read-only view and written to the writable Preferences once the value
 * has been computed. The identity message adds the property on every call and uses no flag.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class FirstReloadUtil {

  public static final String JREBEL_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
  public static final String STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD = "stats.message.has.sent.time.to.reload";
  public static final String RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD = "reload.message.has.sent.time.to.reload";
  public static final String TIME_TO_RELOAD_MINUTES = "time-to-reload-minutes";

  public static Map<String, String> createPropertiesForStatsMessage(MetricsStatistics statistics,
      ReadOnlyPreferences readOnly, Preferences preferences) {
    return getTimeToReloadStatsIfNotSentBefore(statistics, readOnly, preferences, STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
  }

  public static Map<String, String> createPropertiesForReloadMessage(MetricsStatistics statistics,
      ReadOnlyPreferences readOnly, Preferences preferences) {
    return getTimeToReloadStatsIfNotSentBefore(statistics, readOnly, preferences, RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
  }

  public static Map<String, String> createPropertiesForIdentityMessage(MetricsStatistics statistics, ReadOnlyPreferences preferences) {
    final Map<String, String> properties = new HashMap<String, String>();
    addTimeToReload(statistics, preferences, properties);
    return properties;
  }

  private static Map<String, String> getTimeToReloadStatsIfNotSentBefore(
      MetricsStatistics statistics, ReadOnlyPreferences readOnly, Preferences preferences, String prefsCheckKey) {
    final Map<String, String> properties = new HashMap<String, String>();
    // Once the flag for this message kind reads true, the method returns an empty map.
    if (!readOnly.getBoolean(prefsCheckKey, false)) {
      boolean addedProperty = addTimeToReload(statistics, readOnly, properties);
      // The flag is set only when both timestamps were usable. A call made before any reload
      // leaves it unset, so a later call can still report.
      if(addedProperty) {
        preferences.put(prefsCheckKey, Boolean.toString(true));
      }
    }
    return properties;
  }

  /**
   * Returns true whenever both timestamps are usable, even if the delta is not positive. In that
   * case, for example a first reload recorded at or before the install time, the message is marked
   * as sent but no property is added.
   */
  private static boolean addTimeToReload(MetricsStatistics statistics, ReadOnlyPreferences preferences, Map<String, String> properties) {
    long firstReload = statistics.getFirstSavedRedeploy();
    long ideTimestamp = preferences.getLong(JREBEL_INSTALL_TIMESTAMP, 0L);
    // A first reload of zero means none has been recorded. An install timestamp of zero or less is
    // treated as unknown, and that includes the 0 default passed to getLong.
    if (firstReload != 0L && ideTimestamp > 0L) {
      long reload = statistics.getFirstSavedRedeploy();
      long delta = reload - ideTimestamp;
      if (delta > 0) {
        // The conversion truncates: a delta of 150000 ms gives 2 minutes, and 59999 ms gives 0.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(delta);
        properties.put(TIME_TO_RELOAD_MINUTES, Long.toString(minutes));
      }
      return true;
    }
    return false;
  }
}
