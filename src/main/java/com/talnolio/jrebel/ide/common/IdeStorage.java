package com.talnolio.jrebel.ide.common;

/**
 * Settings the IDE keeps for the plug-in (IDE-wide or per module), as strings by key.
 * An IDE implements {@link #getString} and {@link #setString}; the typed accessors build on them.
 */
public abstract class IdeStorage {

  /** @return the value, null if it is not set */
  public abstract String getString(String key);

  /** Sets the value; null removes it. */
  public abstract void setString(String key, String value);

  public long getProperty(String key, long defaultValue) {
    String value = getString(key);
    if (value != null) {
      try {
        return Long.parseLong(value.trim());
      } catch (NumberFormatException e) {
        // not a number: the default
      }
    }
    return defaultValue;
  }

  public void setProperty(String key, long value) {
    setString(key, Long.toString(value));
  }
}
