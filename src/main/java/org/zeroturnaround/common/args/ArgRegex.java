package org.zeroturnaround.common.args;

import java.util.regex.Pattern;

/**
 * Represents a generic argument specified only by the Java-style regular expression (see java.util.regex.Pattern).
 * Should not be used for conversion to String purposes.
 */
public class ArgRegex implements IArgument {
  private final Pattern pattern;

  public ArgRegex(String regex) {
    this.pattern = Pattern.compile(regex);
  }

  @Override
  public String asString(ArgFormatter formatter) {
    throw new UnsupportedOperationException("Turning regex argument to String is not supported.");
  }

  @Override
  public IArgument fromString(String arg) {
    return matches(arg) ? new ArgOpaque(arg) : null;
  }

  @Override
  public boolean matches(String argStr) {
    return pattern.matcher(argStr).matches();
  }
}
