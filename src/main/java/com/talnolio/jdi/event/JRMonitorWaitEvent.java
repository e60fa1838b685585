/*
 * Wraps a JDI monitor-wait event. The monitor object goes through JRWrapper.wrap with the owning
 * machine, while the wait timeout is a primitive long returned straight from the JDI event.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.MonitorWaitEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMonitorWaitEvent extends JRLocatableEvent implements MonitorWaitEvent {

  public JRMonitorWaitEvent(JRVirtualMachine virtualMachine, MonitorWaitEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public MonitorWaitEvent underlying() {
    return (MonitorWaitEvent) super.underlying();
  }

  public ObjectReference monitor() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().monitor());
  }

  public long timeout() {
    return underlying().timeout();
  }
}
