/*
 * Wraps a JDI monitor-contended-enter event as a locatable JR event, returning the contended
 * monitor through JRWrapper.wrap with the owning machine. The constructor takes any
 * LocatableEvent, but underlying() casts it to MonitorContendedEnterEvent.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MonitorContendedEnterEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMonitorContendedEnterEvent extends JRLocatableEvent implements MonitorContendedEnterEvent {

  public JRMonitorContendedEnterEvent(JRVirtualMachine virtualMachine, LocatableEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public MonitorContendedEnterEvent underlying() {
    return (MonitorContendedEnterEvent) super.underlying();
  }

  public ObjectReference monitor() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().monitor());
  }
}
