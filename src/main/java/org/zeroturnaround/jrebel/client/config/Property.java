package org.zeroturnaround.jrebel.client.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A custom key = value property of jrebel.properties; listeners hear of value changes.
 */
public class Property {

  private final String key;
  private String value;
  /**
   * Copy-on-write, so a listener may add listeners while setValue notifies.
   */
  private final List<IPropertyChangedListener> listeners = new CopyOnWriteArrayList<IPropertyChangedListener>();

  public Property(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  /**
   * Listeners hear every call, even one that sets the same value, on the caller's thread, after
   * the field has changed.
   */
  public void setValue(String value) {
    this.value = value;
    for (IPropertyChangedListener listener : listeners) {
      listener.propertyChanged(this);
    }
  }

  public void addPropertyChangedListener(IPropertyChangedListener listener) {
    listeners.add(listener);
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }
}
