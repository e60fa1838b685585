/*
 * Wraps a JDI string mirror so that value() reads the text straight from the wrapped reference,
 * which underlying() narrows from the stored mirror.
 */
package com.talnolio.jdi;

import com.sun.jdi.StringReference;

public class JRStringReference extends JRObjectReference implements StringReference {

  public JRStringReference(JRVirtualMachine virtualMachine, StringReference underlying) {
    super(virtualMachine, underlying);
  }
  
  @Override
  public StringReference underlying() {
    return (StringReference) super.underlying();
  }
  
  @Override
  public String value() {
    return underlying().value();
  }

}
