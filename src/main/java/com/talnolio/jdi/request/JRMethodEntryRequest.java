/*
 * Wraps a JDI MethodEntryRequest so filter, count and suspend-policy changes go both to the raw
 * request and to the virtual machine's method-breakpoint manager, keyed by that raw request.
 * Enabling reaches the raw request only when that manager returns true, while disabling always
 * does. Filter calls also append a readable fragment to the inherited desc text.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MethodEntryRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMethodEntryRequest extends JREventRequest implements MethodEntryRequest {
	
	public JRMethodEntryRequest(JRVirtualMachine virtualMachine, MethodEntryRequest underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	public MethodEntryRequest underlying() {
		return (MethodEntryRequest)super.underlying();
	}
	
	public void addClassExclusionFilter(String classPattern) {
		// String patterns need no unwrapping, so the same text goes to both the raw request and
		// the manager.
		desc.append(" ClassExclusionFilter=").append(classPattern);
		underlying().addClassExclusionFilter(classPattern);
		jrVirtualMachine().methodBreakpointManager().addClassExclusionFilter(underlying(), classPattern);
	}

	public void addClassFilter(ReferenceType ref) {
		try {
			// The name lookup can throw; it is swallowed so only the description loses the entry
			// and the filter is still applied.
			desc.append(" ClassFilter=").append(ref.name());
		} catch (Exception e) {}
		// It is unwrapped before both calls, so the manager sees the same raw reference as the
		// underlying request.
		ref = JRWrapper.unwrap(ref);
		underlying().addClassFilter(ref);
		jrVirtualMachine().methodBreakpointManager().addClassFilter(underlying(), ref);
	}

	public void addClassFilter(String classPattern) {
		desc.append(" ClassFilter=").append(classPattern);
		underlying().addClassFilter(classPattern);
		jrVirtualMachine().methodBreakpointManager().addClassFilter(underlying(), classPattern);
	}

	public void addInstanceFilter(ObjectReference ref) {
		try {
			desc.append(" InstanceFilter=").append(ref.referenceType().name());
		} catch (Exception e) {}
		ref = JRWrapper.unwrap(ref);
		underlying().addInstanceFilter(ref);
		jrVirtualMachine().methodBreakpointManager().addInstanceFilter(underlying(), ref);
	}

	public void addThreadFilter(ThreadReference ref) {
		try {
			desc.append(" ThreadFilter='").append(ref.name()).append("'");
		} catch (Exception e) {}
		ref = JRWrapper.unwrap(ref);
		underlying().addThreadFilter(ref);
		jrVirtualMachine().methodBreakpointManager().addThreadFilter(underlying(), ref);
	}

	public void addCountFilter(int count) {
		super.addCountFilter(count);
		// The inherited call runs first, then the manager records the same count for this raw
		// request.
		jrVirtualMachine().methodBreakpointManager().addCountFilter(underlying(), count);
	}

	public void disable() {
		// Disabling always reaches the raw request before the manager is told.
		super.disable();
		jrVirtualMachine().methodBreakpointManager().disable(underlying());
	}

	public void enable() {
		// The manager decides first; when it returns false, the raw request is left as it was.
		if (jrVirtualMachine().methodBreakpointManager().enable(underlying())) {
			// There is real event request behind
			super.enable();
		}
	}
	
	public void setEnabled(boolean val) {
		// The same gate as enable applies for either value of val, so a false result leaves the
		// raw request unchanged even when disabling.
		if (jrVirtualMachine().methodBreakpointManager().setEnabled(underlying(), val)) {
			super.setEnabled(val);
		}
	}
	

	public void setSuspendPolicy(int policy) {
		super.setSuspendPolicy(policy);
		jrVirtualMachine().methodBreakpointManager().setSuspendPolicy(underlying(), policy);
	}

}
