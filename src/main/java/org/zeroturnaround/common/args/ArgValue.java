/*
 * Base for typed argument values; it rejects a null value at construction and leaves formatting
 * and parsing to subclasses.
 */
package org.zeroturnaround.common.args;

public abstract class ArgValue<T> {
  public final T value;

  ArgValue(T value) {
    if (value == null) {
      throw new IllegalArgumentException("Argument value can not be null");
    }
    this.value = value;
  }

  public abstract String asString(ArgFormatter formatter);

  public abstract ArgValue<T> fromString(String value);

}
