/*
 * Wraps a JDI Location and forwards line, source and code index queries unchanged. The method and
 * declaring type it returns are wrapped. compareTo unwraps its argument so that the underlying
 * locations are compared.
 */
package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.talnolio.jdi.util.Configuration;

public class JRLocation extends JRMirror implements Location {
  public JRLocation(JRVirtualMachine virtualMachine, Location underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public Location underlying() {
    return (Location) super.underlying();
  }

  // Comparable
  public int compareTo(Location o) {
    return underlying().compareTo((Location) JRWrapper.unwrap(o));
  }

  public long codeIndex() {
    return underlying().codeIndex();
  }

  public ReferenceType declaringType() {
    ReferenceType type = underlying().declaringType();
    // When Configuration says not to expose versioned types, the underlying declaring type is
    // first mapped through the VM's proxyType. Otherwise it is wrapped as it is.
    if (Configuration.getInstance().dontExposeVersionedTypes()) {
      type = jrVirtualMachine().proxyType(type);
    }
    return JRWrapper.wrap(jrVirtualMachine(), type);
  }

  public int lineNumber() {
    return underlying().lineNumber();
  }

  public int lineNumber(String stratum) {
    return underlying().lineNumber(stratum);
  }

  public Method method() {
    // The underlying method is wrapped for the same VM, so callers stay in the JR layer.
    return JRWrapper.wrap(jrVirtualMachine(), underlying().method());
  }

  public String sourceName() throws AbsentInformationException {
    return underlying().sourceName();
  }

  public String sourceName(String stratum) throws AbsentInformationException {
    return underlying().sourceName(stratum);
  }

  public String sourcePath() throws AbsentInformationException {
    return underlying().sourcePath();
  }

  public String sourcePath(String stratum) throws AbsentInformationException {
    return underlying().sourcePath(stratum);
  }

}
