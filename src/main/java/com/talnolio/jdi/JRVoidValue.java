/*
 * Wraps a JDI void value; only underlying() is narrowed, and type() comes from JRValue.
 */
package com.talnolio.jdi;

import com.sun.jdi.VoidValue;

public class JRVoidValue extends JRValue implements VoidValue {

  public JRVoidValue(JRVirtualMachine virtualMachine, VoidValue underlying) {
    super(virtualMachine, underlying);
  }
  
  @Override
  public VoidValue underlying() {
    return (VoidValue) super.underlying();
  }

}
