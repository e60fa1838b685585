/*
 * Wraps a JDI IntegerValue: value() reads from the underlying mirror, and compareTo unwraps the
 * other operand so that two underlying values are compared.
 */
package com.talnolio.jdi;

import com.sun.jdi.IntegerValue;

public class JRIntegerValue extends JRPrimitiveValue implements IntegerValue {
  public JRIntegerValue(JRVirtualMachine virtualMachine, IntegerValue underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public IntegerValue underlying() {
    return (IntegerValue) super.underlying();
  }

  public int value() {
    return underlying().value();
  }

  // Comparable
  public int compareTo(IntegerValue o) {
    return underlying().compareTo((IntegerValue) JRWrapper.unwrap(o));
  }

}
