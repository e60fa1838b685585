package org.zeroturnaround.javarebel.preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The preferences as they were at one moment; never changes.
 */
public class PreferencesSnapshot implements ReadOnlyPreferences {

  private final Map<String, byte[]> values;

  public PreferencesSnapshot(Map<String, byte[]> values) {
    this.values = Collections.unmodifiableMap(new HashMap<String, byte[]>(values));
  }

  public List<String> keys() {
    return new ArrayList<String>(values.keySet());
  }

  public boolean containsKey(String key) {
    return values.containsKey(key);
  }

  public String get(String key) {
    return PreferenceConverter.decodeString(values.get(key));
  }

  public String get(String key, String defaultValue) {
    String value = get(key);
    return value != null ? value : defaultValue;
  }

  public long getLong(String key, long defaultValue) {
    String value = get(key);
    if (value != null) {
      try {
        return Long.parseLong(value.trim());
      } catch (NumberFormatException e) {
        // not a number: the default
      }
    }
    return defaultValue;
  }

  public int getInt(String key, int defaultValue) {
    String value = get(key);
    if (value != null) {
      try {
        return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
        // not a number: the default
      }
    }
    return defaultValue;
  }

  public Boolean getBoolean(String key) {
    String value = get(key);
    return value == null ? null : Boolean.valueOf(value.trim());
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Boolean value = getBoolean(key);
    return value != null ? value : defaultValue;
  }

  public byte[] getBytes(String key) {
    byte[] value = values.get(key);
    return value == null ? null : value.clone();
  }

  public byte[] getBytes(String key, byte[] defaultValue) {
    byte[] value = getBytes(key);
    return value != null ? value : defaultValue;
  }
}
