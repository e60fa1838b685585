package com.talnolio.jdi;

import com.sun.jdi.CharValue;

public class JRCharValue extends JRPrimitiveValue implements CharValue {
  public JRCharValue(JRVirtualMachine virtualMachine, CharValue underlying) {
    super(virtualMachine, underlying);
  }

  public CharValue underlying() {
    return (CharValue)super.underlying();
  }

  public char value() {
    return underlying().value();
  }

  public int compareTo(CharValue o) {
    return underlying().compareTo((CharValue)JRWrapper.unwrap(o));
  }
}
