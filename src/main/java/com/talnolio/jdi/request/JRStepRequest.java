/*
 * Wraps a JDI StepRequest so that enabling it and adding class exclusion filters also involve the
 * virtual machine's step manager, while other calls go straight to the underlying request.
 * Reference and thread arguments are unwrapped with JRWrapper before reaching JDI, and returned
 * threads are wrapped again. Failures in the filter and getter methods go to
 * ExceptionFilter.processException instead of propagating.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;

public class JRStepRequest extends JREventRequest implements StepRequest {

    public JRStepRequest(JRVirtualMachine virtualMachine,
            StepRequest underlying) {
        super(virtualMachine, underlying);

        // Initialize string representation with fields that could be accessed
        try {
          // The appends share one try, so a failure stops the rest: if thread() fails, desc keeps
          // depth and size but no thread name. Exceptions are swallowed so that building the
          // description can never make construction fail.
          desc.append(" depth=").append(depth());
          desc.append(" size=").append(size());
          desc.append(" thread='").append(thread().name()).append("'");
        } catch (Exception e) {
        }

    }

    @Override
    public StepRequest underlying() {
        return (StepRequest)super.underlying();
    }
    
    @Override
    public void addClassExclusionFilter(String classPattern) {
        try {
            underlying().addClassExclusionFilter(classPattern);
            // The step manager is told only after the underlying request accepted the pattern; if
            // the JDI call throws, the manager never records it. The manager receives the raw
            // request, not this wrapper.
            jrVirtualMachine().stepManager().addClassExclusionFilter(
                    underlying(), classPattern);
        } catch (Throwable thr) {
            ExceptionFilter.processException(this, thr, classPattern);
        }
        
    }

    @Override
    public void addClassFilter(ReferenceType rt) {
        try {
            // JDI accepts only its own mirror objects, so the wrapped ReferenceType is unwrapped
            // first.
            underlying().addClassFilter(JRWrapper.unwrap(rt));
        } catch (Throwable thr) {
            ExceptionFilter.processException(this, thr, rt);
        }
        
    }

    @Override
    public void addClassFilter(String classPattern) {
        try {
            underlying().addClassFilter(classPattern);
        } catch (Throwable thr) {
            ExceptionFilter.processException(this, thr, classPattern);
        }
        
    }

    @Override
    public void addInstanceFilter(ObjectReference or) {
        try {
            underlying().addInstanceFilter(JRWrapper.unwrap(or));
        } catch (Throwable thr) {
            ExceptionFilter.processException(this, thr, or);
        }
        
    }

    @Override
    public int depth() {
        try {
            return underlying().depth();
        } catch (Throwable thr) {
            return (Integer)ExceptionFilter.processException(this, thr);
        }
        
    }

    @Override
    public int size() {
        try {
            return underlying().size();
        } catch (Throwable thr) {
            return (Integer)ExceptionFilter.processException(this, thr);
        }
        
    }

    @Override
    public ThreadReference thread() {
        try {
            return JRWrapper.wrap(jrVirtualMachine(),
                    underlying().thread());
        } catch (Throwable thr) {
            return (ThreadReference)ExceptionFilter.processException(this, thr);
        }
        
    }

    /**
     * Enabling happens only when handleStepRequest approves the raw request; on refusal the call
     * returns quietly and the request keeps its previous state.
     */
    @Override
    public void enable() {
        // Inform the step manager
        if (jrVirtualMachine().stepManager().handleStepRequest(underlying())) {
            super.enable();
        }
    }

    @Override
    public void setEnabled(boolean val) {
        // Disabling needs no approval from the step manager
        if (!val || jrVirtualMachine().stepManager().handleStepRequest(
                underlying())) {
            // Short-circuit evaluation means handleStepRequest runs only when val is true, so
            // setEnabled(false) always reaches super.
            super.setEnabled(val);
        }
    }
}
