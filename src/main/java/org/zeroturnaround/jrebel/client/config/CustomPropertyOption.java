/*
 * Base for read-only options whose value comes from a JRebelConfiguration custom property looked
 * up by key. Subclasses parse the string from getStringValue inside getValue, and change listeners
 * are not supported.
 */
package org.zeroturnaround.jrebel.client.config;

import org.zeroturnaround.common.options.IOption;
import org.zeroturnaround.common.options.IValueChangedListener;

public abstract class CustomPropertyOption<T> implements IOption<T> {

  private final JRebelConfiguration config;
  protected final String key;
  private final T defaultValue;

  public CustomPropertyOption(JRebelConfiguration config, String key, T defaultValue) {
    this.config = config;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public static IOption<Boolean> boolWithDefault(JRebelConfiguration config, String key, boolean defaultValue) {
    return new CustomPropertyBoolean(config, key, defaultValue);
  }

  @Override
  public T getDefaultValue() {
    return defaultValue;
  }

  @Override
  public boolean isDefault() {
    T value = getValue();
    // Null-safe comparison. With a non-null default, an unset property makes getValue return null,
    // so this reports not default even though getValueOrDefault returns the default.
    return (value == null && defaultValue == null) || (value != null && value.equals(defaultValue));
  }

  protected String getStringValue() {
    return config.getCustomProperty(key);
  }

  @Override
  public void addValueChangedListener(IValueChangedListener<T> listener) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeValueChangedListener(IValueChangedListener<T> listener) {
    throw new UnsupportedOperationException();
  }

  @Override
  public T getValueOrDefault() {
    T value = getValue();
    return value != null ? value : defaultValue;
  }
}
