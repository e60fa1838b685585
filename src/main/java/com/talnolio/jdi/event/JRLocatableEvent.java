/*
 * Base wrapper for JDI events tied to a code position and a thread. Subclasses narrow underlying()
 * by casting the stored event, and location and thread are passed through JRWrapper.wrap with the
 * owning machine before they are returned.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.LocatableEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRLocatableEvent extends JREvent implements LocatableEvent {

  public JRLocatableEvent(JRVirtualMachine virtualMachine, LocatableEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public LocatableEvent underlying() {
    return (LocatableEvent) super.underlying();
  }

  public Location location() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().location());
  }

  public ThreadReference thread() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
  }
}
