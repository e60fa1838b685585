/*
 * Boolean option read from properties: a missing key restores the default, and only the exact text
 * "true" reads as true.
 */
package org.zeroturnaround.common.options;

import java.util.Properties;

public class BooleanOption extends Option<Boolean> {

  protected BooleanOption(String name, Boolean value, Boolean defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    String value = props.getProperty(name);
    setValue(value == null ? getDefaultValue() : "true".equals(value));
  }

}
