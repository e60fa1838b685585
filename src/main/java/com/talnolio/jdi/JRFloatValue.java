/*
 * Wraps a JDI FloatValue: value() reads from the underlying mirror, and compareTo unwraps the
 * other operand so that two underlying values are compared.
 */
package com.talnolio.jdi;

import com.sun.jdi.FloatValue;

public class JRFloatValue extends JRPrimitiveValue implements FloatValue {
  public JRFloatValue(JRVirtualMachine virtualMachine, FloatValue underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public FloatValue underlying() {
    return (FloatValue) super.underlying();
  }

  public float value() {
    return underlying().value();
  }

  // Comparable
  public int compareTo(FloatValue o) {
    return underlying().compareTo((FloatValue) JRWrapper.unwrap(o));
  }

}
