package com.talnolio.jdi.request;

import com.sun.jdi.request.AccessWatchpointRequest;
import com.talnolio.jdi.JRVirtualMachine;

/** <code>AccessWatchpointRequest</code> creates an event destined for a particular class's read access to a specific field where an event will be created on each access.
 */
public class JRAccessWatchpointRequest
	extends JRWatchpointRequest
		implements AccessWatchpointRequest {
	
	
	  public JRAccessWatchpointRequest(JRVirtualMachine virtualMachine, AccessWatchpointRequest underlying) {
		    super(virtualMachine, underlying);
		  }
		  @Override
		public AccessWatchpointRequest underlying() {
		    return (AccessWatchpointRequest) super.underlying();
		  }

}
