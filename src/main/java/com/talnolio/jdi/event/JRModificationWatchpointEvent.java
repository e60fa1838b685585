/*
 * Wraps a JDI modification watchpoint event on top of the watchpoint wrapper. The value about to
 * be written is passed through JRWrapper.wrap with the owning machine, and underlying() casts the
 * stored event to ModificationWatchpointEvent.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Value;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.WatchpointEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRModificationWatchpointEvent extends JRWatchpointEvent implements ModificationWatchpointEvent {

  public JRModificationWatchpointEvent(JRVirtualMachine virtualMachine, WatchpointEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public ModificationWatchpointEvent underlying() {
    return (ModificationWatchpointEvent) super.underlying();
  }

  public Value valueToBe() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().valueToBe());
  }
}
