/*
 * Wraps a ClassPrepareRequest. Each filter and state change goes first to the underlying request
 * and is then recorded with the VM's class prepare manager, with filter text appended to desc.
 * Exceptions here reach the caller, except those from reading a ReferenceType name for the
 * description.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.ClassPrepareRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

/** Wraps a <code>ClassPrepareRequest</code> and mirrors its filters and state into the class prepare manager.
 */
public class JRClassPrepareRequest
	extends JREventRequest
		implements ClassPrepareRequest {
	
	   /**
	    * Only hands the VM and the request to the superclass; no extra description text is built
	    * here.
	    */
	   public JRClassPrepareRequest(JRVirtualMachine virtualMachine, ClassPrepareRequest underlying) {
		    super(virtualMachine, underlying);
		  }
		  /**
		   * The cast holds because the constructor only accepts a ClassPrepareRequest.
		   */
		  @Override
		public ClassPrepareRequest underlying() {
		    return (ClassPrepareRequest) super.underlying();
		  }

		/**
		 * If the underlying call throws, the manager never records the pattern, although desc
		 * already contains it.
		 */
		public void addClassExclusionFilter(String classPattern) {
			desc.append(" ClassExclusionFilter=").append(classPattern);
			underlying().addClassExclusionFilter(classPattern);
			jrVirtualMachine().classPrepareManager().addClassExclusionFilter(underlying(), classPattern);
		}

		/**
		 * A failing name lookup only affects desc. The unwrapped type, not the caller's object,
		 * goes to both the underlying request and the manager.
		 */
		public void addClassFilter(ReferenceType rt) {
			try {
				desc.append(" ClassFilter=").append(rt.name());
			} catch (Exception e) {}
			ReferenceType t = JRWrapper.unwrap(rt);
			underlying().addClassFilter(t);
			jrVirtualMachine().classPrepareManager().addClassFilter(underlying(), t);
		}

		public void addClassFilter(String classPattern) {
			desc.append(" ClassFilter=").append(classPattern);
			underlying().addClassFilter(classPattern);
			jrVirtualMachine().classPrepareManager().addClassFilter(underlying(), classPattern);
		}

		public void addSourceNameFilter(String sourceNamePattern) {
			desc.append(" SourceNameFilter=").append(sourceNamePattern);
			underlying().addSourceNameFilter(sourceNamePattern);
			jrVirtualMachine().classPrepareManager().addSourceNameFilter(underlying(), sourceNamePattern);
		}

		/**
		 * The superclass call runs first; if it throws, the manager update is skipped and the
		 * exception reaches the caller.
		 */
		@Override
		public void disable() {
			super.disable();
			jrVirtualMachine().classPrepareManager().disable(underlying());
		}

		@Override
		public void enable() {
			super.enable();
			jrVirtualMachine().classPrepareManager().enable(underlying());
		}
		  
		@Override
		public void setEnabled(boolean val) {
			super.setEnabled(val);
			jrVirtualMachine().classPrepareManager().setEnabled(underlying(), val);
		}
		
		/**
		 * The policy value is forwarded unchanged to both targets.
		 */
		@Override
		public void setSuspendPolicy(int policy) {
			super.setSuspendPolicy(policy);
			jrVirtualMachine().classPrepareManager().setSuspendPolicy(underlying(), policy);
		}


}
