package com.talnolio.javarebel.conf;

/**
 * The licence server settings as saved in jrebel.properties.
 */
public class ConfigHelper {

  public static final String LICENSE_URL = "rebel.license.url";
  public static final String LICENSE_EMAIL = "rebel.license.email";

  public static String getServerUrl() {
    return RebelConf.getProperty(LICENSE_URL);
  }

  public static String getActivationEmail() {
    return RebelConf.getProperty(LICENSE_EMAIL);
  }
}
