/*
 * Supplies the JVM's own system properties to RebelPropertyResolver by delegating both lookups to
 * System.
 */
package com.talnolio.javarebel.conf;

import java.util.Properties;

public class PropertyResolver extends RebelPropertyResolver {
  @Override
  protected String getSystemProperty(String name) {
    return System.getProperty(name);
  }

  @Override
  protected Properties getSystemProperties() {
    return System.getProperties();
  }
}
