package com.talnolio.jdi.util;

import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;

/**
 * Finds the breakpoint request of the IDE behind a breakpoint event, also for events of requests copied onto reloaded
 * classes.
 */
public class BreakPointAccessor {

  private final JRVirtualMachine vm;

  public BreakPointAccessor(JRVirtualMachine vm) {
    this.vm = vm;
  }

  /** The suspend policy of the IDE's breakpoint behind the event, or null if the event is no breakpoint event. */
  public SuspendPolicy getBreakpointSuspendPolicy(Event event) {
    if (!(event instanceof BreakpointEvent)) {
      return null;
    }
    EventRequest request = vm.breakpointManager().originalBreakpointRequest(event.request());
    if (request == null) {
      request = event.request();
    }
    return request == null ? null : SuspendPolicy.of(request.suspendPolicy());
  }
}
