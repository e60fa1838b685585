package com.talnolio.jdi;

import com.sun.jdi.ByteValue;

public class JRByteValue extends JRPrimitiveValue implements ByteValue {
  public JRByteValue(JRVirtualMachine virtualMachine, ByteValue underlying) {
    super(virtualMachine, underlying);
  }

  public ByteValue underlying() {
    return (ByteValue)super.underlying();
  }

  public byte value() {
    return underlying().value();
  }

  public int compareTo(ByteValue o) {
    return underlying().compareTo((ByteValue)JRWrapper.unwrap(o));
  }
}
