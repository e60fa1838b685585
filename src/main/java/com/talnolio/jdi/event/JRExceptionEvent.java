/*
 * Presents a JDI exception event through the JR layer. The catch location and the thrown exception
 * object are read from the underlying event and passed through JRWrapper.wrap with the owning
 * machine.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRExceptionEvent extends JRLocatableEvent implements ExceptionEvent {

  /**
   * Accepts any LocatableEvent, but underlying() casts the stored value, so it must be an
   * ExceptionEvent.
   */
  public JRExceptionEvent(JRVirtualMachine virtualMachine, LocatableEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public ExceptionEvent underlying() {
    return (ExceptionEvent) super.underlying();
  }

  public Location catchLocation() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().catchLocation());
  }

  public ObjectReference exception() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().exception());
  }
}
