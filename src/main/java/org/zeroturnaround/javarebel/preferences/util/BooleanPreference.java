/*
 * Stores one boolean under a fixed key in the Preferences that the factory returns, and hands the
 * default to every read.
 */
package org.zeroturnaround.javarebel.preferences.util;

public class BooleanPreference extends PreferencesAdapter<Boolean> {

  @Override
  public void setValuePresent(Boolean value) {
    prefs().putBoolean(key, value);
  }

  @Override
  public Boolean getValue() {
    return prefs().getBoolean(key, defaultValue);
  }

  BooleanPreference(String key, boolean defaultValue, PreferenceAdapterFactory preferenceAdapterFactory) {
    super(key, defaultValue, preferenceAdapterFactory);
  }

}
