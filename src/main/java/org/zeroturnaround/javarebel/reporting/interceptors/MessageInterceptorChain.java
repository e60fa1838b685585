/*
 * Hands a message to each interceptor in list order, with every interceptor calling back into the
 * same chain to reach the next one.
 */
package org.zeroturnaround.javarebel.reporting.interceptors;

import java.util.List;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public class MessageInterceptorChain {

    private final List<MessageInterceptor> interceptors;

    /**
     * This index only moves forward and is never reset, so a chain instance can carry just one
     * message through once.
     */
    private int position;

    public MessageInterceptorChain(List<MessageInterceptor> interceptors) {
        this.interceptors = interceptors;
        this.position = 0;
    }

    public void send(ReportMessage message) throws Exception {
        // With an empty list, or when the last interceptor calls send again, there is no next link
        // and the call fails.
        if (position == interceptors.size()) {
            throw new IllegalStateException("end of chain");
        }
        // The index is advanced before delegating, so the nested call from the interceptor reaches
        // the following entry.
        interceptors.get(position++).send(message, this);
    }

}
