/*
 * Base for the wrapper mirrors: it pairs an underlying JDI mirror with its JRVirtualMachine and
 * delegates toString, equals and hashCode to that mirror.
 */
package com.talnolio.jdi;

import com.sun.jdi.Mirror;
import com.sun.jdi.VirtualMachine;

public abstract class JRMirror implements Mirror {
  
  private final JRVirtualMachine virtualMachine;
  private final Mirror underlying;

  public JRMirror(JRVirtualMachine virtualMachine, Mirror underlying) {
    this.virtualMachine = virtualMachine;
    this.underlying = underlying;
    // Rejects an underlying that is already a wrapper or belongs to a wrapped VM, so each wrapper
    // sits directly over a raw mirror.
    if (JRWrapper.isWrapped(underlying)) {
      throw new IllegalArgumentException("double wrapping");
    }
    if (underlying != null && JRWrapper.isWrapped(underlying.virtualMachine())) {
      throw new IllegalArgumentException("wrapped jrvm");
    }
  }

  public VirtualMachine virtualMachine() {
    return JRWrapper.p(virtualMachine);
  }

  public JRVirtualMachine jrVirtualMachine() {
    return virtualMachine;
  }

  public Mirror underlying() {
    return underlying;
  }

  @Override
  public String toString() {
    return underlying.toString();
  }

  @Override
  public boolean equals(Object o) {
    // Unwrapping lets two wrappers over the same mirror compare equal.
    o = JRWrapper.unwrap(o);
    return underlying().equals(o);
  }

  @Override
  public int hashCode() {
    return underlying().hashCode();
  }

}
