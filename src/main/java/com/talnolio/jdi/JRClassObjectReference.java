package com.talnolio.jdi;

import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ReferenceType;

public class JRClassObjectReference extends JRObjectReference implements ClassObjectReference {

  public JRClassObjectReference(JRVirtualMachine virtualMachine, ClassObjectReference underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public ClassObjectReference underlying() {
    return (ClassObjectReference) super.underlying();
  }

  public ReferenceType reflectedType() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().reflectedType());
  }
}
