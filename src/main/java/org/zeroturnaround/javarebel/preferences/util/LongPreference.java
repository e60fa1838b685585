/*
 * Stores one long under a fixed key in the Preferences that the factory returns, and hands the
 * default to every read.
 */
package org.zeroturnaround.javarebel.preferences.util;

public class LongPreference extends PreferencesAdapter<Long> {
  @Override
  public void setValuePresent(Long value) {
    prefs().putLong(key, value);
  }

  @Override
  public Long getValue() {
    return prefs().getLong(key, defaultValue);
  }

  LongPreference(String key, long defaultValue, PreferenceAdapterFactory preferenceAdapterFactory) {
    super(key, defaultValue, preferenceAdapterFactory);
  }

}
