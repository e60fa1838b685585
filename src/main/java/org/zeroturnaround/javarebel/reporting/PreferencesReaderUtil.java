/*
 * Copies values from a preferences snapshot into a string map, optionally using a default when a
 * value is missing. It also writes null bytes for a list of keys through one transaction.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class PreferencesReaderUtil {
  public static void fillMapIfPresent(Map<String, String> map, PreferencesSnapshot snapshot, String key) {
    fillMapIfPresent(map, snapshot, key, null);
  }

  /**
   * Each key is checked on its own. Absent keys are skipped and get no default.
   */
  public static void fillMapIfAnyPresent(Map<String, String> map, PreferencesSnapshot snapshot, String... keys) {
    for (String key : keys) {
      String value = snapshot.get(key);
      if (value != null) {
        map.put(key, value);
      }
    }
  }

  /**
   * A null default means an absent key is left out of the map entirely.
   */
  public static void fillMapIfPresent(Map<String, String> map, PreferencesSnapshot snapshot, String key,
                                String defaultVal) {
    String value = snapshot.get(key);
    if (value != null) {
      map.put(key, value);
    } else if (defaultVal != null) {
      map.put(key, defaultVal);
    }
  }

  public static void clearKeys(Preferences preferences, List<String> keys) {
    // All writes are batched into one transaction and applied by a single run call. An empty list
    // runs an empty transaction.
    PreferencesTransaction tx = new PreferencesTransaction();
    for (String key : keys) {
      tx.putBytes(key, null);
    }
    preferences.run(tx);
  }
}
