package com.talnolio.jdi.event;

import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.Value;
import com.sun.jdi.event.WatchpointEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRWatchpointEvent extends JRLocatableEvent implements WatchpointEvent {

  public JRWatchpointEvent(JRVirtualMachine virtualMachine, WatchpointEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public WatchpointEvent underlying() {
    return (WatchpointEvent) super.underlying();
  }

  public Field field() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().field());
  }

  public ObjectReference object() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().object());
  }

  public Value valueCurrent() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().valueCurrent());
  }
}
