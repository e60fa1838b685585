/*
 * Abstract base for primitive-type wrappers that only narrows underlying() to the wrapped
 * PrimitiveType.
 */
package com.talnolio.jdi;

import com.sun.jdi.PrimitiveType;

public abstract class JRPrimitiveType extends JRType implements PrimitiveType {

  public JRPrimitiveType(JRVirtualMachine virtualMachine, PrimitiveType underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public PrimitiveType underlying() {
    return (PrimitiveType)super.underlying();
  }

}
