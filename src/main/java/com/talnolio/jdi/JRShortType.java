/*
 * Wraps a JDI short type for a JRVirtualMachine.
 */
package com.talnolio.jdi;

import com.sun.jdi.ShortType;

public class JRShortType extends JRPrimitiveType implements ShortType {
  public JRShortType(JRVirtualMachine virtualMachine, ShortType underlying) {
    super(virtualMachine, underlying);
  }

  /**
   * The cast relies on the ShortType passed to the constructor.
   */
  public ShortType underlying() {
    return (ShortType)super.underlying();
  }
}
