package com.talnolio.jdi;

import com.sun.jdi.ByteType;

public class JRByteType extends JRPrimitiveType implements ByteType {
  public JRByteType(JRVirtualMachine virtualMachine, ByteType underlying) {
    super(virtualMachine, underlying);
  }

  public ByteType underlying() {
    return (ByteType)super.underlying();
  }
}
