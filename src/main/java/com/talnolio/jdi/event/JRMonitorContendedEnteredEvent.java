/*
 * Wraps a JDI monitor-contended-entered event as a locatable JR event. The monitor that was
 * acquired after contention is passed through JRWrapper.wrap with the owning machine before it is
 * returned.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.MonitorContendedEnteredEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMonitorContendedEnteredEvent extends JRLocatableEvent implements MonitorContendedEnteredEvent {

  public JRMonitorContendedEnteredEvent(JRVirtualMachine virtualMachine, MonitorContendedEnteredEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public MonitorContendedEnteredEvent underlying() {
    return (MonitorContendedEnteredEvent) super.underlying();
  }

  public ObjectReference monitor() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().monitor());
  }
}
