/*
 * Contract for arguments that render themselves, recognise existing text and re-parse from it.
 */
package org.zeroturnaround.common.args;

public interface IArgument {
  String asString(ArgFormatter formatter);
  boolean matches(String exArg);
  IArgument fromString(String exArg);
}
