/*
 * Wraps a JDI DoubleValue: value() reads from the underlying mirror, and compareTo unwraps the
 * other operand so that two underlying values are compared.
 */
package com.talnolio.jdi;

import com.sun.jdi.DoubleValue;

public class JRDoubleValue extends JRPrimitiveValue implements DoubleValue {
  public JRDoubleValue(JRVirtualMachine virtualMachine, DoubleValue underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public DoubleValue underlying() {
    return (DoubleValue) super.underlying();
  }

  public double value() {
    return underlying().value();
  }

  // Comparable
  public int compareTo(DoubleValue o) {
    return underlying().compareTo((DoubleValue) JRWrapper.unwrap(o));
  }

}
