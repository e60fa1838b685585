/*
 * Wraps a JDI LongValue: value() reads from the underlying mirror, and compareTo unwraps the other
 * operand so that two underlying values are compared.
 */
package com.talnolio.jdi;

import com.sun.jdi.LongValue;

public class JRLongValue extends JRPrimitiveValue implements LongValue {
  public JRLongValue(JRVirtualMachine virtualMachine, LongValue underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public LongValue underlying() {
    return (LongValue) super.underlying();
  }

  public long value() {
    return underlying().value();
  }

  // Comparable
  public int compareTo(LongValue o) {
    return underlying().compareTo((LongValue) JRWrapper.unwrap(o));
  }

}
