package com.talnolio.jrebel.remoting;

/**
 * Tells a running {@link Transaction} that the user cancelled it.
 */
public interface CancellationTrigger {

  boolean isAborted();
}
