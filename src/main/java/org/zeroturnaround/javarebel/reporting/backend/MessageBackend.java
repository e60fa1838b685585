package org.zeroturnaround.javarebel.reporting.backend;

import java.io.IOException;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Delivers a report message to a metrics service.
 */
public interface MessageBackend {

  /**
   * @throws IOException when the message could not be delivered (it may be retried)
   */
  void sendMessage(ReportMessage message) throws IOException;
}
