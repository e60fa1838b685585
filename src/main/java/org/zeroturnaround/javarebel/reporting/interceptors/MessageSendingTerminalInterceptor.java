package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * The terminal interceptor in the chain that sends the counting event to the specified {@link MessageBackend}.
 */
public class MessageSendingTerminalInterceptor implements MessageInterceptor {

  private final MessageBackend backend;

  
  public MessageSendingTerminalInterceptor(MessageBackend backend) {
    this.backend = backend;
  }

  @Override
  public void send(ReportMessage message, MessageInterceptorChain chain) throws Exception {
    backend.sendMessage(message);
  }

}
