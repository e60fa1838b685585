package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MonitorContendedEnterRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMonitorContendedEnterRequest extends JREventRequest 
        implements MonitorContendedEnterRequest {

    public JRMonitorContendedEnterRequest(JRVirtualMachine virtualMachine,
            MonitorContendedEnterRequest underlying) {
        super(virtualMachine, underlying);
    }
    
    @Override
    public MonitorContendedEnterRequest underlying() {
        return (MonitorContendedEnterRequest)super.underlying();
    }

    @Override
    public void addClassExclusionFilter(String classPattern) {
        underlying().addClassExclusionFilter(classPattern);
    }

    @Override
    public void addClassFilter(ReferenceType rt) {
        underlying().addClassFilter(JRWrapper.unwrap(rt));
    }

    @Override
    public void addClassFilter(String classPattern) {
        underlying().addClassFilter(classPattern);
    }

    @Override
    public void addInstanceFilter(ObjectReference or) {
        underlying().addInstanceFilter(JRWrapper.unwrap(or));
    }

    @Override
    public void addThreadFilter(ThreadReference rt) {
        underlying().addThreadFilter(JRWrapper.unwrap(rt));
    }
}
