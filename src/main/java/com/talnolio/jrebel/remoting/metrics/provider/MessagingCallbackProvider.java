package com.talnolio.jrebel.remoting.metrics.provider;

import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;

/**
 * Interceptors that go with the IDE's stats message (e.g. to reset counters once it is sent).
 */
public interface MessagingCallbackProvider {

  MessageInterceptor[] get();
}
