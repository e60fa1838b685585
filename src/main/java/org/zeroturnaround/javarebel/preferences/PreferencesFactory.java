package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One {@link Preferences} per directory.
 */
public class PreferencesFactory {

  private static final Map<String, Preferences> instances = new HashMap<String, Preferences>();

  public static synchronized Preferences getInstance(File dir) {
    String key = Preferences.keyOf(dir);
    Preferences prefs = instances.get(key);
    if (prefs == null) {
      prefs = new Preferences(dir);
      instances.put(key, prefs);
    }
    return prefs;
  }
}
