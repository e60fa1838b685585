/*
 * File option loaded from properties: the stored text becomes a File path, and a missing key
 * restores the default.
 */
package org.zeroturnaround.common.options;

import java.io.File;
import java.util.Properties;

public class FileOption extends Option<File> {

  protected FileOption(String name, File value, File defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    String value = props.getProperty(name);
    setValue((value == null) ? getDefaultValue() : new File(value));
  }

}
