package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Type;

/**
 * Wraps a JDI array type so that new arrays and the component type come back wrapped in the same
 * JRVirtualMachine.
 */
public class JRArrayType extends JRReferenceType implements ArrayType {

  public JRArrayType(JRVirtualMachine virtualMachine, ArrayType underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public ArrayType underlying() {
    return (ArrayType) super.underlying();
  }

  public ArrayReference newInstance(int length) {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().newInstance(length));
  }

  /**
   * Signatures and names are plain strings and pass through unwrapped.
   */
  public String componentSignature() {
    return underlying().componentSignature();
  }

  public String componentTypeName() {
    return underlying().componentTypeName();
  }

  public Type componentType() throws ClassNotLoadedException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().componentType());
  }
}
