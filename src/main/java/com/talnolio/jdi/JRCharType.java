package com.talnolio.jdi;

import com.sun.jdi.CharType;

public class JRCharType extends JRPrimitiveType implements CharType {
  public JRCharType(JRVirtualMachine virtualMachine, CharType underlying) {
    super(virtualMachine, underlying);
  }

  public CharType underlying() {
    return (CharType)super.underlying();
  }
}
