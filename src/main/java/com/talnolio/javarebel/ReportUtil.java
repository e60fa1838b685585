package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * The installation GUID that identifies this client to the License Server and in reports.
 */
final class ReportUtil {
  private static final String GUID = "licensing.guid";

  static synchronized String getGuid() {
    Preferences prefs = OfflineStorage.prefs();
    String guid = prefs.get(GUID);
    if (guid == null) {
      guid = StringHelper.generateGuid();
      prefs.put(GUID, guid);
    }
    return guid;
  }

  /** Takes on the GUID a changed activation (a new client) got. */
  static synchronized void report(String newGuid) {
    LeaseManager.LOG.info("Client identity changed, new GUID: {}", newGuid);
    OfflineStorage.prefs().put(GUID, newGuid);
  }
}
