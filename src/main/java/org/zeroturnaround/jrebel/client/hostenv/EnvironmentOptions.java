/*
 * Defines a lookup for host environment values keyed by an enum whose constants each carry a
 * metrics key string; IDE_PROPERTIES groups the four IDE-related constants so callers can handle
 * them together.
 */
package org.zeroturnaround.jrebel.client.hostenv;

/**
 * Supplies host environment properties.
 */
public interface EnvironmentOptions {

  enum Property {

    PROPERTY_IDE( "ide"), PROPERTY_IDE_VERSION( "ide-version"), PROPERTY_IDE_PRODUCT( "ide-product"), PROPERTY_IDE_PLUGIN_VERSION( "ide-plugin-version"),

    PROPERTY_SYNC_AUTOMATICALLY( "remote.sync-automatically");

    private Property(
      String metricsKey
    ) {
      this.metricsKey = metricsKey;
    }

    public static final Property[] IDE_PROPERTIES = new Property[] { PROPERTY_IDE, PROPERTY_IDE_VERSION, PROPERTY_IDE_PRODUCT, PROPERTY_IDE_PLUGIN_VERSION };

    public final String metricsKey;

  }

  String getProperty( Property option );
}
