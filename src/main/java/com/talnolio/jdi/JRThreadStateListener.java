package com.talnolio.jdi;

/**
 * Told when threads of the debugged VM may have run, so that what was read of their frames is stale.
 */
public interface JRThreadStateListener {
  void threadStateMayHaveChanged();
}
