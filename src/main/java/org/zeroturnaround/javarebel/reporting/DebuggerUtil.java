/*
 * Collects debugger usage values from a preferences snapshot into a flat string map for reporting.
 * The used-ever and last-client keys are copied only when present. The last-connected time is
 * converted from epoch millis to a UTC string. Used-today gets a fallback value. Used-today is
 * also the only key reported as removable, which matches its ephemeral marker.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;

public class DebuggerUtil {

  /**
   * non-ephemeral
   */
  public static final String DEBUGGER_USED_EVER = "debugger.used-ever";

  /**
   * non-ephemeral
   */
  public static final String DEBUGGER_LAST_CONNECTED_TIME = "debugger.last-connected-time";

  /**
   * non-ephemeral
   */
  public static final String DEBUGGER_LAST_CLIENT = "debugger.last-client";

  /**
   * ephemeral
   */
  public static final String DEBUGGER_USED_TODAY = "debugger.used-today";

  public static Map<String, String> getDebuggerStats(PreferencesSnapshot snapshot) {
    Map<String, String> map = new HashMap<String, String>();
    PreferencesReaderUtil.fillMapIfPresent(map, snapshot, DEBUGGER_USED_EVER);
    fillLastConnectedTimeUtc(map, snapshot);
    PreferencesReaderUtil.fillMapIfPresent(map, snapshot, DEBUGGER_LAST_CLIENT);
    // Passes "false" to fillMapIfPresent as the fallback for the used-today key.
    PreferencesReaderUtil.fillMapIfPresent(map, snapshot, DEBUGGER_USED_TODAY, Boolean.FALSE.toString());
    return map;
  }

  /**
   * A missing value adds nothing to the map. A non-numeric value, for example "abc", is logged as
   * a warning and left out of the map instead of failing the whole report.
   */
  private static void fillLastConnectedTimeUtc(Map<String, String> map, PreferencesSnapshot preferences) {
    String val = preferences.get(DEBUGGER_LAST_CONNECTED_TIME);
    if (val != null) {
      try {
        long timestamp = Long.parseLong(val);
        map.put(DEBUGGER_LAST_CONNECTED_TIME, StatisticsMessage.toUtcTimeString(timestamp));
      } catch (NumberFormatException ignore) {
        LoggerFactory.getLogger(DebuggerUtil.class).warn("invalid timestamp {}", val);
      }
    }
  }

  /**
   * Returns only the ephemeral key. Arrays.asList gives a fixed-size list, so callers cannot add
   * or remove entries.
   */
  public static List<String> getRemovableProperties() {
    return Arrays.asList(DEBUGGER_USED_TODAY);
  }
}
