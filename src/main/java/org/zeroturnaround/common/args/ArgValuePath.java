/*
 * A string value printed through the formatter's path rendering; fromString wraps its input
 * unchanged.
 */
package org.zeroturnaround.common.args;

class ArgValuePath extends ArgValue<String> {
  ArgValuePath(String value) {
    super(value);
  }

  @Override
  public String asString(ArgFormatter formatter) {
    return formatter.formatPath(value);
  }

  @Override
  public ArgValue<String> fromString(String value) {
    return new ArgValuePath(value);
  }
}
