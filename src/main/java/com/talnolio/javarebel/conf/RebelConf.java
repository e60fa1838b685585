package com.talnolio.javarebel.conf;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Static access to the JRebel properties (system properties, then jrebel.properties).
 * The file is read on first use; {@link #getPropertyResolver()}{@code .load()} re-reads it.
 */
public class RebelConf {

  private static final RebelPropertyResolver resolver = new PropertyResolver();
  private static boolean loaded;

  public static RebelPropertyResolver getPropertyResolver() {
    synchronized (resolver) {
      if (!loaded) {
        loaded = true;
        resolver.load();
      }
    }
    return resolver;
  }

  public static String getProperty(String key) {
    return getPropertyResolver().getProperty(key);
  }

  public static String getString(String key, String defaultValue) {
    String value = getProperty(key);
    return value != null ? value : defaultValue;
  }

  public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
    String value = getProperty(key);
    if (value == null || value.trim().length() == 0) {
      return defaultValue;
    }
    return Boolean.parseBoolean(value.trim());
  }

  public static int getInteger(String key, int defaultValue) {
    String value = getProperty(key);
    if (value != null) {
      try {
        return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
        // fall back to the default
      }
    }
    return defaultValue;
  }

  /** The version of the JRebel agent the client uses. */
  public static String getRebelVersion() {
    return JRebelClientAdapter.getInstance().getClientSettings().getCoreVersion();
  }
}
