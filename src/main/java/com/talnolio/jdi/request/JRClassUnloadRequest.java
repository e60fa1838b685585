/*
 * Wraps a ClassUnloadRequest whose class filters go only to the underlying request, with no
 * description text and no manager bookkeeping.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.request.ClassUnloadRequest;
import com.talnolio.jdi.JRVirtualMachine;

/** Wraps a <code>ClassUnloadRequest</code>, passing the class filters straight to the underlying request.
 */
public class JRClassUnloadRequest
	extends JREventRequest
		implements ClassUnloadRequest {
	
	   public JRClassUnloadRequest(JRVirtualMachine virtualMachine, ClassUnloadRequest underlying) {
		    super(virtualMachine, underlying);
		  }
		  /**
		   * The cast holds because the constructor only accepts a ClassUnloadRequest.
		   */
		  @Override
		public ClassUnloadRequest underlying() {
		    return (ClassUnloadRequest) super.underlying();
		  }

		/**
		 * Exceptions from the underlying request reach the caller unchanged.
		 */
		public void addClassExclusionFilter(String classPattern) {
			underlying().addClassExclusionFilter(classPattern);
		}

		public void addClassFilter(String classPattern) {
			underlying().addClassFilter(classPattern);
		}

}
