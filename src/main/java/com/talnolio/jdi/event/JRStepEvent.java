/*
 * Wraps a JDI step event so that request() reports the request the step manager maps the JDI
 * request back to. That request is wrapped with JRRequestWrapper, and the superclass answer is
 * used when no mapping is found.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.request.JRRequestWrapper;

public class JRStepEvent extends JRLocatableEvent implements StepEvent {

  /**
   * Resolved once at construction from stepManager().originalRequest; null means the step manager
   * returned no mapping.
   */
  private final EventRequest request;

  public JRStepEvent(JRVirtualMachine virtualMachine, StepEvent underlying) {
    super(virtualMachine, underlying);
    this.request = virtualMachine.stepManager().originalRequest(underlying.request());
  }

  @Override
  public StepEvent underlying() {
    return (StepEvent) super.underlying();
  }

  @Override
  public EventRequest request() {
    if (request != null) {
      return JRRequestWrapper.wrap(jrVirtualMachine(), request);
    } else {
      return super.request();
    }
  }
}
