package com.talnolio.jdi;

import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ReferenceType;

import java.util.List;

public class JRClassLoaderReference extends JRObjectReference implements ClassLoaderReference {

  public JRClassLoaderReference(JRVirtualMachine virtualMachine, ClassLoaderReference underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public ClassLoaderReference underlying() {
    return (ClassLoaderReference) super.underlying();
  }

  public List<ReferenceType> definedClasses() {
    return JRWrapper.wrapReferenceTypes(jrVirtualMachine(), underlying().definedClasses());
  }

  public List<ReferenceType> visibleClasses() {
    return JRWrapper.wrapReferenceTypes(jrVirtualMachine(), underlying().visibleClasses());
  }
}
