/*
 * Base wrapper for JDI values. type() wraps the value's type so callers get a mirror bound to the
 * same virtual machine wrapper.
 */
package com.talnolio.jdi;

import com.sun.jdi.Type;
import com.sun.jdi.Value;

public abstract class JRValue extends JRMirror implements Value {

  public JRValue(JRVirtualMachine virtualMachine, Value underlying) {
    super(virtualMachine, underlying);
  }
  
  @Override
  public Value underlying() {
    return (Value) super.underlying();
  }
  
  @Override
  public Type type() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().type());
  }
}
