/*
 * Wraps a JDI FloatType for the JR virtual machine, narrowing underlying() to FloatType, and adds
 * no behaviour of its own.
 */
package com.talnolio.jdi;

import com.sun.jdi.FloatType;

public class JRFloatType extends JRPrimitiveType implements FloatType {
  public JRFloatType(JRVirtualMachine virtualMachine, FloatType underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public FloatType underlying() {
    return (FloatType) super.underlying();
  }

}
