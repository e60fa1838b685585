package com.talnolio.jrebel.remoting.metrics;

/**
 * The remote server did not answer the stats request usefully.
 */
public class RemotingMetricsQueryException extends Exception {

  public RemotingMetricsQueryException(String message) {
    super(message);
  }
}
