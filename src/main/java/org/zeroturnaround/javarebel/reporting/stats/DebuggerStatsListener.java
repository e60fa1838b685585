/*
 * Records debugger attach events in preferences. When the collector reports the debugger-attached
 * key, the value is turned into a client name and four preference entries are written; all other
 * keys are ignored.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.Time;

public class DebuggerStatsListener implements StatisticsCollector.ItemAddedListener {

  // IDE type codes
  private static final String IDETYPE_UNKNOWN   = "0x0";
  private static final String IDETYPE_NETBEANS  = "0x1";
  private static final String IDETYPE_ECLIPSE   = "0x2";
  private static final String IDETYPE_JDEVELOPER= "0x3";
  private static final String IDETYPE_IDEA      = "0x4";
  private static final String IDETYPE_TEST      = "0xF";

  private static final String DEBUGGER_USED_EVER = "debugger.used-ever";
  private static final String DEBUGGER_LAST_CONNECTED_TIME = "debugger.last-connected-time";
  private static final String DEBUGGER_LAST_CLIENT = "debugger.last-client";
  private static final String DEBUGGER_USED_TODAY = "debugger.used-today";

  public static final String DEBUGGER_ATTACHED_KEY = "debugger_attached";
  
  public static final String DEBUGGER_STATS_KEY = "debugger";

  private final Preferences preferences;
  

  public DebuggerStatsListener(Preferences preferences) {
    this.preferences = preferences;
  }

  public void itemAdded(String key, String value) {
    if (key.equals(DEBUGGER_ATTACHED_KEY)) {
      handleAttach(value);
    }
  }

  private void handleAttach(String value) {

    String client = value.toLowerCase();

    // The prefix test uses the original value, so only a lower-case "0x" is decoded; "0X1" is
    // stored as the lower-cased text "0x1".
    if (value.startsWith("0x")) {
      client = parseCode(value);
    }

    // Every attach overwrites all four entries, so they reflect the most recent connection.
    preferences.put(DEBUGGER_USED_EVER, "true");
    preferences.put(DEBUGGER_USED_TODAY, "true");
    // Stored as a decimal string of milliseconds taken from the reporting clock.
    preferences.put(DEBUGGER_LAST_CONNECTED_TIME, Long.toString(Time.currentTimeMillis()));
    preferences.put(DEBUGGER_LAST_CLIENT, client);
  }

  /**
   * Maps a hex IDE type code to the IDE name.
   */
  private String parseCode(String code) {

      // Matching is by prefix and in this order, so "0x2abc" gives "eclipse" and "0x12" gives
      // "netbeans". The test code is case-sensitive, so "0xf" falls through. Any unmatched code,
      // including "0x0", returns "unknown".
      if (code.startsWith(IDETYPE_NETBEANS))
      {
        return "netbeans";
      } else if (code.startsWith(IDETYPE_ECLIPSE))
      {
        return "eclipse";
      } else if (code.startsWith(IDETYPE_JDEVELOPER))
      {
        return "jdeveloper";
      } else if (code.startsWith(IDETYPE_IDEA))
      {
        return "intellij";
      } else if (code.startsWith(IDETYPE_TEST))
      {
        return "test";
      }
      return "unknown";
  }

  public String getType() {
    return DEBUGGER_STATS_KEY;
  }
}
