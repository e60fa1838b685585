package com.talnolio.javarebel.conf;

/**
 * The licence server the client talks to: the one set in the configuration.
 */
public class LicenseServerConf {

  public static String getDefaultServerUrl() {
    return ConfigHelper.getServerUrl();
  }
}
