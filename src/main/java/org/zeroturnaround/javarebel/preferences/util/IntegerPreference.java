/*
 * Stores one int under a fixed key in the Preferences that the factory returns, and hands the
 * default to every read.
 */
package org.zeroturnaround.javarebel.preferences.util;

public class IntegerPreference extends PreferencesAdapter<Integer> {

  /**
   * Stores getValue() plus one without any locking. Because the addition is int arithmetic,
   * Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
   */
  public void increment() {
    setValue(getValue() + 1);
  }

  @Override
  public void setValuePresent(Integer value) {
    prefs().putInt(key, value);
  }

  @Override
  public Integer getValue() {
    return prefs().getInt(key, defaultValue);
  }

  IntegerPreference(String key, int defaultValue, PreferenceAdapterFactory preferenceAdapterFactory) {
    super(key, defaultValue, preferenceAdapterFactory);
  }

}
