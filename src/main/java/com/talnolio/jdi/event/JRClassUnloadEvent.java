/*
 * Wraps a class-unload event and forwards its class name and signature straight from the
 * underlying event; both are plain strings, so nothing needs wrapping.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.event.ClassUnloadEvent;
import com.talnolio.jdi.JRVirtualMachine;

public class JRClassUnloadEvent extends JREvent implements ClassUnloadEvent {

	public JRClassUnloadEvent(JRVirtualMachine virtualMachine, ClassUnloadEvent underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	public ClassUnloadEvent underlying() {
		return (ClassUnloadEvent) super.underlying();
	}

	@Override
	public String className() {
		return underlying().className();
	}

	@Override
	public String classSignature() {
		return underlying().classSignature();
	}
}
