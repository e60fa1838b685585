/*
 * Wraps a JDI event so that its request comes back wrapped for the same virtual machine, while
 * equality and hashing follow the underlying event.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.event.Event;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.request.JRRequestWrapper;

public class JREvent extends JRMirror implements Event {

  public JREvent(JRVirtualMachine virtualMachine, Event underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public Event underlying() {
    return (Event) super.underlying();
  }

  @Override
  public EventRequest request() {
    try {
      return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().request());
    } catch (Throwable thr) {
      // Any failure, from the underlying call or from wrapping, goes to ExceptionFilter, and its
      // result is cast back to EventRequest.
      return (EventRequest) ExceptionFilter.processException(this, thr);
    }
  }

  @Override
  public int hashCode() {
    return this.underlying().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // The argument is unwrapped first, so a wrapper and its bare event compare equal, matching
    // hashCode above.
    return this.underlying().equals(JREventWrapper.unwrap(obj));
  }
}
