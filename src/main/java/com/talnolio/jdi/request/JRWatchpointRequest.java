package com.talnolio.jdi.request;

import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.WatchpointRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRWatchpointRequest extends JREventRequest implements WatchpointRequest {

  public JRWatchpointRequest(JRVirtualMachine virtualMachine, WatchpointRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public WatchpointRequest underlying() {
    return (WatchpointRequest) super.underlying();
  }

  public Field field() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().field());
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
