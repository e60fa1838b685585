package org.zeroturnaround.jrebel.client.config;

/**
 * Notifies on any changes in Property: changing property value etc.
 */
public interface IPropertyChangedListener {

  /**
   * Property has changed
   *
   * @param property - changed Property
   */
  void propertyChanged(Property property);
}
