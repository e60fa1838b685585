/*
 * Wraps a JDI monitor-waited event. The monitor object goes through JRWrapper.wrap with the owning
 * machine, while the timed-out flag is a primitive boolean returned straight from the JDI event.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.MonitorWaitedEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMonitorWaitedEvent extends JRLocatableEvent implements MonitorWaitedEvent {

  public JRMonitorWaitedEvent(JRVirtualMachine virtualMachine, MonitorWaitedEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public MonitorWaitedEvent underlying() {
    return (MonitorWaitedEvent) super.underlying();
  }

  public ObjectReference monitor() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().monitor());
  }

  public boolean timedout() {
    return underlying().timedout();
  }
}
