/*
 * Wraps a JDI IntegerType for the JR virtual machine, narrowing underlying() to IntegerType, and
 * adds no behaviour of its own.
 */
package com.talnolio.jdi;

import com.sun.jdi.IntegerType;

public class JRIntegerType extends JRPrimitiveType implements IntegerType {
  public JRIntegerType(JRVirtualMachine virtualMachine, IntegerType underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public IntegerType underlying() {
    return (IntegerType) super.underlying();
  }

}
