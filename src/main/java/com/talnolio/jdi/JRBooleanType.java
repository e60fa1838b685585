package com.talnolio.jdi;

import com.sun.jdi.BooleanType;

public class JRBooleanType extends JRPrimitiveType implements BooleanType {
  public JRBooleanType(JRVirtualMachine virtualMachine, BooleanType underlying) {
    super(virtualMachine, underlying);
  }

  public BooleanType underlying() {
    return (BooleanType)super.underlying();
  }
}
