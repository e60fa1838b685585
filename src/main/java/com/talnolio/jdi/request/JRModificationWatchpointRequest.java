/*
 * Narrows the watchpoint wrapper to modification watchpoints, adding only an underlying() override
 * that casts the stored request back to ModificationWatchpointRequest.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.request.ModificationWatchpointRequest;
import com.talnolio.jdi.JRVirtualMachine;

public class JRModificationWatchpointRequest extends JRWatchpointRequest implements ModificationWatchpointRequest {

	public JRModificationWatchpointRequest(JRVirtualMachine virtualMachine, ModificationWatchpointRequest underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	public ModificationWatchpointRequest underlying() {
		return (ModificationWatchpointRequest)super.underlying();
	}

}
