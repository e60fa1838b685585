/*
 * Wraps a JDI LongType for the JR virtual machine, narrowing underlying() to LongType, and adds no
 * behaviour of its own.
 */
package com.talnolio.jdi;

import com.sun.jdi.LongType;

public class JRLongType extends JRPrimitiveType implements LongType {
  public JRLongType(JRVirtualMachine virtualMachine, LongType underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public LongType underlying() {
    return (LongType) super.underlying();
  }

}
