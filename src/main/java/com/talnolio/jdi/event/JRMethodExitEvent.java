/*
 * Wraps a JDI method-exit event so that the method and the return value come back as wrapper
 * mirrors. request() reports the request that the method-breakpoint manager maps the underlying
 * request to, when such a mapping exists.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Method;
import com.sun.jdi.Value;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.request.JRRequestWrapper;

public class JRMethodExitEvent extends JRLocatableEvent implements MethodExitEvent {

  private final EventRequest request;

  public JRMethodExitEvent(JRVirtualMachine virtualMachine, MethodExitEvent underlying) {
    super(virtualMachine, underlying);
    // Looked up once at construction, and a null result makes request() fall back to the
    // superclass.
    this.request = virtualMachine.methodBreakpointManager().findOriginalRequest(underlying.request());
  }

  @Override
  public MethodExitEvent underlying() {
    return (MethodExitEvent) super.underlying();
  }

  @Override
  public EventRequest request() {
    if (request != null) {
      return JRRequestWrapper.wrap(jrVirtualMachine(), request);
    } else {
      return super.request();
    }
  }

  public Method method() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().method());
  }

  public Value returnValue() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().returnValue());
  }
}
