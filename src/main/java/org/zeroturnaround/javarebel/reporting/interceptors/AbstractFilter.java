package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public abstract class AbstractFilter implements MessageInterceptor {

    @Override
    public void send(ReportMessage message, MessageInterceptorChain chain) throws Exception {
        if (!shouldDiscardMessage(message)) {
            chain.send(message);
        }
    }

    /**
     * Returns true if the message should not be passed on down the chain.
     */
    protected abstract boolean shouldDiscardMessage(ReportMessage message);

}
