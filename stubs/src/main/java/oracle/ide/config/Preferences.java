// Stand-in for JDeveloper's API (oracle.ide.config.Preferences): the IDE preferences, kept in the file
// preferences.properties of the IDE's user folder (system property ide.user.dir, default ~/.jdeveloper-standin).
package oracle.ide.config;

import java.io.File;

import oracle.javatools.data.HashStructure;
import oracle.javatools.data.PropertyStorage;

public final class Preferences implements PropertyStorage {

  private static Preferences instance;

  private final HashStructure properties;

  private Preferences(File file) {
    properties = new HashStructure(file);
  }

  public static synchronized Preferences getPreferences() {
    if (instance == null) {
      instance = new Preferences(new File(userDir(), "preferences.properties"));
    }
    return instance;
  }

  @Override
  public HashStructure getProperties() {
    return properties;
  }

  /** The IDE's user folder. */
  private static File userDir() {
    return new File(System.getProperty("ide.user.dir", System.getProperty("user.home") + "/.jdeveloper-standin"));
  }

  /** Stand-in only: the IDE restarted, its preferences are read again from the file. */
  public static synchronized void reload() {
    instance = null;
  }
}
