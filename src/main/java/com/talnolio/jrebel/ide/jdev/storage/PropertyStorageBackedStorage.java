package com.talnolio.jrebel.ide.jdev.storage;

import com.talnolio.jrebel.ide.common.IdeStorage;

import oracle.javatools.data.PropertyStorage;

/**
 * An {@link IdeStorage} kept in a JDeveloper {@link PropertyStorage} (the IDE preferences or a project).
 */
public class PropertyStorageBackedStorage extends IdeStorage {

  private final PropertyStorage storage;

  public PropertyStorageBackedStorage(PropertyStorage storage) {
    this.storage = storage;
  }

  @Override
  public String getString(String key) {
    return storage.getProperties().getString(key);
  }

  @Override
  public void setString(String key, String value) {
    storage.getProperties().putString(key, value);
  }

  /** @return the value; when it is not set, the default, which is stored */
  public String getStringOrSetDefault(String key, String defaultValue) {
    String value = getString(key);
    if (value == null) {
      setString(key, defaultValue);
      return defaultValue;
    }
    return value;
  }

  public boolean getBooleanOrSetDefault(String key, boolean defaultValue) {
    return Boolean.parseBoolean(getStringOrSetDefault(key, Boolean.toString(defaultValue)));
  }

  public void setBoolean(String key, boolean value) {
    setString(key, Boolean.toString(value));
  }

  public int getProperty(String key, int defaultValue) {
    return (int) getProperty(key, (long) defaultValue);
  }
}
