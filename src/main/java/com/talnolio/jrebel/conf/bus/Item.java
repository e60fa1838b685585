package com.talnolio.jrebel.conf.bus;

import java.io.Serializable;

/**
 * A named choice, such as a plug-in category: an id and the name shown for it.
 */
public class Item implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String id;
  private final String name;

  public Item(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  @Override
  public String toString() {
    return name;
  }
}
