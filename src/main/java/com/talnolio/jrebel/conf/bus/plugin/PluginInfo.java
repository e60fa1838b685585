package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

/**
 * What a JRebel plug-in jar tells about itself, with its settings from plugin.properties.
 */
public interface PluginInfo {

  String getId();

  String getName();

  String getDescription();

  String getTestedVersions();

  String getSupportedVersions();

  Item getCategory();

  boolean isCorePlugin();
}
