/*
 * Wraps a breakpoint event so that request() reports the request the breakpoint manager maps the
 * underlying request to. The constructor looks that request up once. request() wraps it on every
 * call and falls back to the superclass request when the lookup gave null.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.request.JRRequestWrapper;

public class JRBreakpointEvent extends JRLocatableEvent implements BreakpointEvent {

	private final EventRequest request;

	public JRBreakpointEvent(JRVirtualMachine virtualMachine, BreakpointEvent underlying) {
		super(virtualMachine, underlying);
		this.request = virtualMachine.breakpointManager().originalBreakpointRequest(underlying.request());
	}

	@Override
	public BreakpointEvent underlying() {
		return (BreakpointEvent) super.underlying();
	}

	@Override
	public Location location() {
		return super.location();
	}

	@Override
	public EventRequest request() {
		if (request != null) {
			return JRRequestWrapper.wrap(jrVirtualMachine(), request);
		}
		return super.request();
	}
}
