/*
 * Base for the typed preference adapters. It holds a key and a default, and sends every store
 * access through the factory's getPrefs. Subclasses supply the typed get and put, and setValue
 * turns a null value into removal of the key.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public abstract class PreferencesAdapter<T> {

  private final PreferenceAdapterFactory getter;

  protected final String key;
  protected final T defaultValue;

  PreferencesAdapter(String key, T defaultValue, PreferenceAdapterFactory getter) {
    this.key = key;
    this.defaultValue = defaultValue;
    this.getter = getter;
  }

  public void setValue(T value) {
    if (value == null) {
      remove();
    } else {
      setValuePresent(value);
    }
  }

  protected abstract void setValuePresent(T value);

  public abstract T getValue();

  public boolean isPresent() {
    // Checks presence by asking the store for the key's bytes with a null default. A non-null
    // answer counts as present.
    return prefs().getBytes(key, null) != null;
  }

  public String getKey() {
    return key;
  }

  public void remove() {
    prefs().remove(key);
  }

  protected Preferences prefs() {
    return getter.getPrefs();
  }
}
