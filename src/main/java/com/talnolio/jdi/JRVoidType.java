/*
 * Wraps the JDI void type; only underlying() is narrowed, and everything else comes from JRType.
 */
package com.talnolio.jdi;

import com.sun.jdi.VoidType;

public class JRVoidType extends JRType implements VoidType {

  public JRVoidType(JRVirtualMachine virtualMachine, VoidType underlying) {
    super(virtualMachine, underlying);
  }
  
  @Override
  public VoidType underlying() {
    return (VoidType) super.underlying();
  }
}
