/*
 * Wraps a plain string argument value, rendering it through the formatter's value formatting and
 * rebuilding a new instance from text.
 */
package org.zeroturnaround.common.args;

class ArgValueString extends ArgValue<String> {
  ArgValueString(String value) {
    super(value);
  }
  
  @Override
  public String asString(ArgFormatter formatter) {
    return formatter.formatValue(value);
  }

  @Override
  public ArgValue<String> fromString(String value) {
    return new ArgValueString(value);
  }
}
