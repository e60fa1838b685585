/*
 * Represents a literal argument: it renders as its exact text under any formatter, and it matches
 * or parses only an identical string, with fromString returning null otherwise.
 */
package org.zeroturnaround.common.args;

public class ArgOpaque implements IArgument {
  public final String value;

  public ArgOpaque(String value) {
    this.value = value;
  }

  @Override
  public String asString(ArgFormatter formatter) {
    return value;
  }

  @Override
  public boolean matches(String argStr) {
    return argStr.equals(value);
  }

  @Override
  public IArgument fromString(String arg) {
    return value.equals(arg) ? this : null;
  }

  @Override
  public String toString() {
    return "ArgOpaque: " + value;
  }
}
