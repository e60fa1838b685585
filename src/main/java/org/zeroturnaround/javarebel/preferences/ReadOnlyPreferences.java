/*
 * Declares read-only lookups of preferences by string key: listing keys, testing presence, and
 * reading values as strings, numbers, booleans or raw bytes, mostly with default-taking overloads.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.List;

public interface ReadOnlyPreferences {

  List<String> keys();

  boolean containsKey(String key);

  String get(String key);

  String get(String key, String defaultValue);

  long getLong(String key, long defaultValue);

  int getInt(String key, int defaultValue);

  Boolean getBoolean(String key);

  boolean getBoolean(String key, boolean defaultValue);

  byte[] getBytes(String key);

  byte[] getBytes(String key, byte[] defaultValue);
}
