/*
 * Builds a map of survey and support-report values from a preferences snapshot for remote
 * statistics, and lists the preference keys those values come from. getStats reads each group only
 * when its gating key is set, formats the submission time through StatisticsMessage, and passes
 * snapshot getters as method references to addIfPresent for typed reads. No state is shared, and
 * each call returns a new map.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;

public class RemoteStatsUtil {


  public static Map<String, Object> getStats(PreferencesSnapshot snapshot) {
    Map<String, Object> map = new HashMap<String, Object>();
    // The nps group is skipped unless the shown flag is true. Score and showing-count also need a
    // positive submission time, so a missing time (default 0) drops all three.
    boolean isShown = snapshot.getBoolean("nps.notification.shown", false);
    if (isShown) {
      addValue(map, "nps.notification.shown", true);
      long timeSubmitted = snapshot.getLong("nps.time-submitted", 0);
      if (timeSubmitted > 0) {
        addValue(map, "nps.time-submitted", StatisticsMessage.toUtcTimeString(timeSubmitted));
        addIfPresent(map, snapshot, "nps.score", -1, snapshot::getInt);
        addIfPresent(map, snapshot, "nps.showing-count", -1, snapshot::getInt);
      }
    }

    // The ide-support group depends only on send-time being present; with the null default, an
    // absent key skips every entry below.
    String sendTime = snapshot.get("ide-support.send-time", null);
    if (sendTime != null) {
      addValue(map, "ide-support.send-time", sendTime);
      addIfPresent(map, snapshot, "ide-support.send-result", false, snapshot::getBoolean);
      // The cast makes T resolve to String, so snapshot::get binds to its (key, default) form.
      addIfPresent(map, snapshot, "ide-support.issue", (String) null, snapshot::get);
      addIfPresent(map, snapshot, "ide-support.zip-size-kb", -1, snapshot::getInt);
      addIfPresent(map, snapshot, "ide-support.total-usage-count", -1, snapshot::getInt);
    }

    return map;
  }

  public static List<String> getRemovableProperties() {
    return Arrays.asList("nps.showing-count",
                  "nps.time-submitted", "nps.notification.shown",
                  "nps.score",
                  "ide-support.send-time", "ide-support.send-result", "ide-support.issue",
                  "ide-support.zip-size-kb");
  }


  /**
   * Checks the raw value first so that a missing key adds no entry instead of a default such as -1
   * or false.
   */
  private static <T> void addIfPresent(Map<String, Object> map,
                                       PreferencesSnapshot snapshot,
                                       String key,
                                       T defaultValue,
                                       PreferenceValueProvider<T> provider) {
    if (snapshot.get(key) != null) {
      addValue(map, key, provider.getValue(key, defaultValue));
    }
  }

  private static void addValue(Map<String, Object> map, String key, Object value) {
    map.put(key, value);

  }

  /**
   * Has the (key, defaultValue) shape of the snapshot getters, so getInt, getBoolean and get fit
   * as method references.
   */
  interface PreferenceValueProvider<T> {
    T getValue(String key, T defaultValue);
  }
}
