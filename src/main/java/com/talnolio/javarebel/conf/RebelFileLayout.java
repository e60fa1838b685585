package com.talnolio.javarebel.conf;

import java.io.File;

/**
 * Where JRebel keeps its metadata (jrebel.properties, preferences, logs): ~/.jrebel,
 * or the directory the {@code rebel.base} system property names.
 */
public class RebelFileLayout {

  public static final String REBEL_BASE_PROPERTY = "rebel.base";

  public static File getPreferredMetaDataDir() {
    String base = System.getProperty(REBEL_BASE_PROPERTY);
    if (base != null && base.trim().length() > 0) {
      return new File(base.trim());
    }
    return new File(System.getProperty("user.home"), ".jrebel");
  }

  public static File getPropertiesFile() {
    return new File(getPreferredMetaDataDir(), "jrebel.properties");
  }
}
