/*
 * Wraps a JDI ThreadDeathRequest for a JRVirtualMachine, typing underlying() as ThreadDeathRequest
 * and unwrapping thread filters before passing them on.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.ThreadDeathRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRThreadDeathRequest extends JREventRequest implements ThreadDeathRequest {

    public JRThreadDeathRequest(JRVirtualMachine virtualMachine,
            ThreadDeathRequest underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    public ThreadDeathRequest underlying() {
        return (ThreadDeathRequest)super.underlying();
    }
    
    @Override
    public void addThreadFilter(ThreadReference rt) {
        // Exceptions from the JDI call propagate to the caller here, with no ExceptionFilter
        // handling.
        underlying().addThreadFilter(JRWrapper.unwrap(rt));
    }

}
