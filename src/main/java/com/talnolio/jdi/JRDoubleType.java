/*
 * Wraps a JDI DoubleType for the JR virtual machine, narrowing underlying() to DoubleType, and
 * adds no behaviour of its own.
 */
package com.talnolio.jdi;

import com.sun.jdi.DoubleType;

public class JRDoubleType extends JRPrimitiveType implements DoubleType {
  public JRDoubleType(JRVirtualMachine virtualMachine, DoubleType underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public DoubleType underlying() {
    return (DoubleType) super.underlying();
  }

}
