/*
 * Runs a message through caller-supplied hooks placed around the rest of the interceptor chain;
 * subclasses override only the hooks they need, and each hook does nothing by default.
 */
package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public class AroundInterceptor implements MessageInterceptor {

    @Override
    public void send(ReportMessage message, MessageInterceptorChain chain) throws Exception {
        // The try covers all three steps, so onFailure runs if beforeSending, the later
        // interceptors or afterSending throws. The exception is then rethrown unchanged, and
        // afterSending is skipped whenever the chain fails.
        try {
            beforeSending(message);
            chain.send(message);
            afterSending(message);
        } catch (Exception e) {
            onFailure(message, e);
            throw e;
        }
    }

    
    protected void beforeSending(ReportMessage message) {

    }

    protected void afterSending(ReportMessage message) {

    }

    protected void onFailure(ReportMessage message, Exception exception) {

    }
}
