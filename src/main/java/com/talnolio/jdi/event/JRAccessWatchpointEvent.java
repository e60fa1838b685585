/*
 * Wraps an access-watchpoint event. All behaviour comes from the watchpoint wrapper superclass,
 * and underlying() only narrows the type of the wrapped event.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.event.AccessWatchpointEvent;
import com.talnolio.jdi.JRVirtualMachine;

public class JRAccessWatchpointEvent extends JRWatchpointEvent implements AccessWatchpointEvent {

  public JRAccessWatchpointEvent(JRVirtualMachine virtualMachine, AccessWatchpointEvent underlying) {
    super(virtualMachine, underlying);
  }
  @Override
  public AccessWatchpointEvent underlying() {
    return (AccessWatchpointEvent) super.underlying();
  }
}
