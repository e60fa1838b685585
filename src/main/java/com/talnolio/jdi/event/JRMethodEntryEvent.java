/*
 * Wraps a method-entry event with two changes. request() reports the method breakpoint manager's
 * original request where one is found, and the reported location is moved off lines that
 * StackFrameUtil.isRebelLine flags.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.request.JRRequestWrapper;
import com.talnolio.jdi.util.StackFrameUtil;

public class JRMethodEntryEvent extends JRLocatableEvent implements MethodEntryEvent {

  /**
   * Looked up once at construction. Null when the manager finds no original request, in which case
   * request() falls back to the superclass.
   */
  private final EventRequest request;

  public JRMethodEntryEvent(JRVirtualMachine virtualMachine, MethodEntryEvent underlying) {
    super(virtualMachine, underlying);
    this.request = virtualMachine.methodBreakpointManager().findOriginalRequest(underlying.request());
  }

  @Override
  public MethodEntryEvent underlying() {
    return (MethodEntryEvent) super.underlying();
  }

  @Override
  public EventRequest request() {
    if (request != null) {
      return JRRequestWrapper.wrap(jrVirtualMachine(), request);
    } else {
      return super.request();
    }
  }

  public Location location() {
    Location result = underlying().location();
    if (StackFrameUtil.isRebelLine(result.lineNumber())) {
      try {
        for (Location l : underlying().method().allLineLocations()) {
          if (!StackFrameUtil.isRebelLine(l.lineNumber())) {
            result = l;
            break;
          }
        }
      } catch (AbsentInformationException e) {
        // keep the original location
      }
    }
    return JRWrapper.wrap(jrVirtualMachine(), result);
  }

  public Method method() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().method());
  }
}
