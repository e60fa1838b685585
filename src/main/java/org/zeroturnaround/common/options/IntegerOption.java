/*
 * Integer option read from properties, trimming the text before parsing.
 */
package org.zeroturnaround.common.options;

import java.util.Properties;

public class IntegerOption extends Option<Integer> {

  protected IntegerOption(String name, Integer value, Integer defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    String value = props.getProperty(name);
    // Text that does not parse, such as "12a", is logged and replaced by the default rather than
    // propagating.
    try {
      setValue((value == null) ? getDefaultValue() : Integer.valueOf(value.trim()));
    } catch (Exception e) {
      log.error("Error parsing IntegerOption. name=" + name + "; value=" + value, e);
      setValue(getDefaultValue());
    }
  }

}
