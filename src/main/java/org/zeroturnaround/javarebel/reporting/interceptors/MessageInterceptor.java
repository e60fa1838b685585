/*
 * Contract for one link of the message chain, which may act on the message and decides whether to
 * pass it on.
 */
package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public interface MessageInterceptor {

    /**
     * An implementation forwards the message by calling chain.send; if it doesn't, the message
     * goes no further.
     */
    void send(ReportMessage message, MessageInterceptorChain chain) throws Exception;
    
}
