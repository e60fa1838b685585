/*
 * Defines three plugin categories as id and label items, with miscellaneous serving as the
 * default.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

public interface PluginCategory {

  Item SERVER = new Item("server", "Server Plugins");
  Item FRAMEWORK = new Item("framework", "Framework Plugins");
  Item MISC = new Item("misc", "Miscellaneous Plugins");

  Item DEFAULT = MISC;
}
