/*
 * Stores one string under a fixed key in the Preferences that the factory returns, and hands the
 * default to every read.
 */
package org.zeroturnaround.javarebel.preferences.util;

public class StringPreference extends PreferencesAdapter<String> {

  @Override
  public void setValuePresent(String value) {
    prefs().put(key, value);
  }

  @Override
  public String getValue() {
    return prefs().get(key, defaultValue);
  }

  StringPreference(String key, String defaultValue, PreferenceAdapterFactory preferenceAdapterFactory) {
    super(key, defaultValue, preferenceAdapterFactory);
  }

}
