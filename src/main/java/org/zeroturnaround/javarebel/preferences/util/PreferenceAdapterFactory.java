/*
 * Creates typed preference adapters that all point back at this factory. Each adapter calls
 * getPrefs on every read or write instead of keeping a store of its own. So a subclass decides
 * which Preferences backs them, and it may switch that store between calls. Every call creates a
 * new adapter.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public abstract class PreferenceAdapterFactory {

  public BooleanPreference getBooleanPref(String key, boolean defaultValue) {
    return new BooleanPreference(key, defaultValue, this);
  }

  public IntegerPreference getIntegerPref(String key, int defaultValue) {
    return new IntegerPreference(key, defaultValue, this);
  }

  public LongPreference getLongPref(String key, long defaultValue) {
    return new LongPreference(key, defaultValue, this);
  }

  public StringPreference getStringPref(String key, String defaultValue) {
    return new StringPreference(key, defaultValue, this);
  }

  public abstract Preferences getPrefs();
}
