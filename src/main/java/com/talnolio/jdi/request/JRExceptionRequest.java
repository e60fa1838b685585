package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.ExceptionRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRExceptionRequest extends JREventRequest implements ExceptionRequest {

  public JRExceptionRequest(JRVirtualMachine virtualMachine, ExceptionRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public ExceptionRequest underlying() {
    return (ExceptionRequest) super.underlying();
  }

  public ReferenceType exception() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().exception());
  }

  public boolean notifyCaught() {
    return underlying().notifyCaught();
  }

  public boolean notifyUncaught() {
    return underlying().notifyUncaught();
  }

  public void addClassExclusionFilter(String classPattern) {
    underlying().addClassExclusionFilter(classPattern);
  }

  public void addClassFilter(ReferenceType rt) {
    underlying().addClassFilter(JRWrapper.unwrap(rt));
  }

  public void addClassFilter(String classPattern) {
    underlying().addClassFilter(classPattern);
  }

  public void addInstanceFilter(ObjectReference or) {
    underlying().addInstanceFilter(JRWrapper.unwrap(or));
  }

  public void addThreadFilter(ThreadReference tr) {
    underlying().addThreadFilter(JRWrapper.unwrap(tr));
  }
}
