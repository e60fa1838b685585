/*
 * Read-only boolean option backed by a custom configuration property.
 */
package org.zeroturnaround.jrebel.client.config;

public class CustomPropertyBoolean extends CustomPropertyOption<Boolean> {

  public CustomPropertyBoolean(JRebelConfiguration config, String key, Boolean defaultValue) {
    super(config, key, defaultValue);
  }

  @Override
  public Boolean getValue() {
    String stringValue = getStringValue();
    // Only the exact text "true" gives TRUE; "TRUE" or "yes" give FALSE, and an absent property
    // gives null so the default applies.
    return (stringValue != null) ? "true".equals(stringValue) : null;
  }

  @Override
  public void setValue(Boolean value) {
    throw new UnsupportedOperationException();
  }
}
