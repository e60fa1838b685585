/*
 * Wraps a JDI BreakpointRequest so that each filter, enable-state and suspend-policy change is
 * applied to the underlying request and then mirrored into the owning virtual machine's breakpoint
 * manager. Objects passed in are unwrapped before they reach the underlying request, and the
 * returned location is wrapped for the owning VM. Failures in these forwarding calls go to
 * ExceptionFilter instead of reaching the caller directly. Text appended to desc is best-effort,
 * and its exceptions are swallowed.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.BreakpointRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;

/** 
 * JRBreakpointRequest is used to request notification that a location in the target VM has been reached.
 * Instances of this event request are used to cause BreakpointEvents.
 */
public class JRBreakpointRequest extends JREventRequest implements BreakpointRequest {


	  /**
	   * The location text is added to desc only when logging is enabled. A failure while resolving
	   * it is ignored, so it cannot abort construction.
	   */
	  public JRBreakpointRequest(JRVirtualMachine virtualMachine, BreakpointRequest underlying) {
		    super(virtualMachine, underlying);

		    try {
				if (log.isEnabled()) desc.append(" Location=").append(locationToString(location()));
			} catch (Exception e) {}
		}

	  /**
	   * Builds text of the form "Type#method:line", fetching each part separately. A failing
	   * lookup contributes its exception message instead, and an unavailable line number becomes
	   * -1. For example, a failing declaringType() with message "x" yields "x#run:12".
	   */
	  private static String locationToString(Location loc) {
		  StringBuilder sb = new StringBuilder();
		  try {
			sb.append(loc.declaringType().name());
		}catch (Throwable t) {sb.append(t.getMessage());}
		  sb.append("#");
		  try {
			sb.append(loc.method().name());
		}catch (Throwable t) {sb.append(t.getMessage());}
		  sb.append(":");
		  int i; 
		  try {
			i = loc.lineNumber();
		}catch (Throwable t) {i=-1;}
		  sb.append(i);
		return sb.toString();
	  }
		  /**
		   * The cast holds because the constructor only accepts a BreakpointRequest.
		   */
		  @Override
		public BreakpointRequest underlying() {
		    return (BreakpointRequest) super.underlying();
		  }

	/**
	 * The filter goes to the underlying request first and to the manager second. If the underlying
	 * call throws, the manager is not updated, and the error goes to ExceptionFilter along with
	 * the argument.
	 */
	public void addInstanceFilter(ObjectReference or) {
		try {
			desc.append(" InstanceFilter=").append(or.referenceType().name());
		} catch (Exception e) {}
		try {
			ObjectReference o = JRWrapper.unwrap(or);
			underlying().addInstanceFilter(o);
			jrVirtualMachine().breakpointManager().addInstanceFilter(underlying(), o);
		} catch (Throwable thr) {ExceptionFilter.processException(this, thr, or);}
	}

	/**
	 * Follows the same order as addInstanceFilter; the thread name appears in quotes in desc.
	 */
	public void addThreadFilter(ThreadReference tr) {
		try {
			desc.append(" ThreadFilter='").append(tr.name()).append("'");
		} catch (Exception e) {}
		try {
			ThreadReference t = JRWrapper.unwrap(tr);
			underlying().addThreadFilter(t);
			jrVirtualMachine().breakpointManager().addThreadFilter(underlying(), t);
		} catch (Throwable thr) {ExceptionFilter.processException(this, thr, tr);}
	}

	/**
	 * On failure, the result of ExceptionFilter is cast to Location and returned.
	 */
	public Location location() {
		try {
			return JRWrapper.wrap(jrVirtualMachine(), underlying().location());
		} catch (Throwable thr) {return (Location) ExceptionFilter.processException(this, thr);}
	}

	
	/**
	 * The manager mirrors the count only after the superclass call returns normally.
	 */
	@Override
	public void addCountFilter(int count) {
		try {
			super.addCountFilter(count);
			jrVirtualMachine().breakpointManager().addCountFilter(underlying(), count);
		} catch (Throwable thr) {ExceptionFilter.processException(this, thr, count);}
	}
	
	public void disable() {
		try {
			super.disable();
			jrVirtualMachine().breakpointManager().disable(underlying());
		} catch (Throwable thr) {ExceptionFilter.processException(this, thr);}
	}

	public void enable() {
		try {
			super.enable();
			jrVirtualMachine().breakpointManager().enable(underlying());
		} catch (Throwable thr) {ExceptionFilter.processException(this, thr);}
	}

	/**
	 * As with enable and disable, the manager is updated only after the superclass call succeeds.
	 */
	public void setEnabled(boolean val) {
		try {
			super.setEnabled(val);
			jrVirtualMachine().breakpointManager().setEnabled(underlying(), val);
		} catch (Throwable thr) {ExceptionFilter.processException(this, thr, val);}
	}
	
		public void setSuspendPolicy(int policy) {
			try {
				super.setSuspendPolicy(policy);
				jrVirtualMachine().breakpointManager().setSuspendPolicy(underlying(), policy);
			} catch (Throwable thr) {ExceptionFilter.processException(this, thr, policy);}
		}
}
