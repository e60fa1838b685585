package com.talnolio.jrebel.ide.jdev.storage;

import oracle.javatools.data.PropertyStorage;

/**
 * The plug-in's storages in JDeveloper: the IDE preferences ({@code Preferences.getPreferences()}) and a project's
 * properties (the project itself, or the data of its properties dialog).
 */
public final class JDeveloperStorageAdapter {

  private JDeveloperStorageAdapter() {
  }

  public static PropertyStorageBackedStorage getIdePreferencesStorage(PropertyStorage preferences) {
    return new PropertyStorageBackedStorage(preferences);
  }

  public static PropertyStorageBackedStorage getProjectPreferencesStorage(PropertyStorage project) {
    return new PropertyStorageBackedStorage(project);
  }
}
