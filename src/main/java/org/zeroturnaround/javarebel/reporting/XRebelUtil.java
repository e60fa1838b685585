/*
 * Copies the XRebel agent, trace and activate-xrebel preference entries from a snapshot into a new
 * map for reporting. The LinkedHashMap keeps entries in the order of the three fill calls, and
 * each call is handed the same map.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;

public class XRebelUtil {


  public static final String AGENT_KEY = "agents.xrebel";
  public static final String AGENT_TRACE_KEY = "agents.xrebel.trace";
  public static final String  TRIED_XR_LICENSE_FOR_JR = "activate-xrebel";

  public static Map<String, String> getXRebelStats(PreferencesSnapshot snapshot) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    PreferencesReaderUtil.fillMapIfPresent(map, snapshot, AGENT_KEY);
    PreferencesReaderUtil.fillMapIfPresent(map, snapshot, AGENT_TRACE_KEY);
    PreferencesReaderUtil.fillMapIfPresent(map, snapshot, TRIED_XR_LICENSE_FOR_JR);
    return map;
  }

}
