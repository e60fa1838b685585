package com.talnolio.jdi.request;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.ThreadStartRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRThreadStartRequest extends JREventRequest implements ThreadStartRequest {

    public JRThreadStartRequest(JRVirtualMachine virtualMachine,
            ThreadStartRequest underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    public ThreadStartRequest underlying() {
        return (ThreadStartRequest)super.underlying();
    }
    
    @Override
    public void addThreadFilter(ThreadReference rt) {
        underlying().addThreadFilter(JRWrapper.unwrap(rt));
    }

}
