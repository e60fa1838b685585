/*
 * String option loaded from properties, taking the default only when the key is absent, so empty
 * text is kept.
 */
package org.zeroturnaround.common.options;

import java.util.Properties;

public class StringOption extends Option<String> {

  protected StringOption(String name, String value, String defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    setValue(props.getProperty(name, getDefaultValue()));
  }

}
