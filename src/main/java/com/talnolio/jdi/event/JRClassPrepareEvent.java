/*
 * Wraps a class-prepare event so that its reference type, thread and request come back as wrapper
 * mirrors of the virtual machine wrapper. The constructor asks the class-prepare manager for the
 * original request behind the underlying one and keeps it. request() wraps that request on every
 * call and falls back to the superclass request when the manager returned null.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.request.JRRequestWrapper;

public class JRClassPrepareEvent extends JREvent implements ClassPrepareEvent {

	private final EventRequest request;

	public JRClassPrepareEvent(JRVirtualMachine virtualMachine, ClassPrepareEvent underlying) {
		super(virtualMachine, underlying);
		this.request = virtualMachine.classPrepareManager().originalClassPrepareRequest(underlying.request());
	}

	@Override
	public ClassPrepareEvent underlying() {
		return (ClassPrepareEvent) super.underlying();
	}

	@Override
	public ReferenceType referenceType() {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().referenceType());
	}

	@Override
	public ThreadReference thread() {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
	}

	@Override
	public EventRequest request() {
		if (request != null) {
			return JRRequestWrapper.wrap(jrVirtualMachine(), request);
		}
		return super.request();
	}
}
