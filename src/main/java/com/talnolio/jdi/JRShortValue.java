/*
 * Wraps a JDI short value, forwarding reads and comparisons to the wrapped value.
 */
package com.talnolio.jdi;

import com.sun.jdi.ShortValue;

public class JRShortValue extends JRPrimitiveValue implements ShortValue {
  public JRShortValue(JRVirtualMachine virtualMachine, ShortValue underlying) {
    super(virtualMachine, underlying);
  }

  public ShortValue underlying() {
    return (ShortValue)super.underlying();
  }

  public short value() {
    return underlying().value();
  }

  public int compareTo(ShortValue o) {
    // The argument goes through JRWrapper.unwrap and is cast back to ShortValue before the wrapped
    // value compares it.
    return underlying().compareTo((ShortValue)JRWrapper.unwrap(o));
  }
}
