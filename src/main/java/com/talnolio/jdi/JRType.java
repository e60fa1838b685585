/*
 * Base wrapper for JDI types. It reads name and signature from the wrapped type, and subclasses
 * narrow underlying() with their own casts.
 */
package com.talnolio.jdi;

import com.sun.jdi.Type;

public abstract class JRType extends JRMirror implements Type {

  public JRType(JRVirtualMachine virtualMachine, Type underlying) {
    super(virtualMachine, underlying);
  }
  
  @Override
  public Type underlying() {
    return (Type) super.underlying();
  }
  
  @Override
  public String name() {
    return underlying().name();
  }

  @Override
  public String signature() {
    return underlying().signature();
  }

}
