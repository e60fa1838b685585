package com.talnolio.jdi.util;

import com.sun.jdi.event.EventSet;
import com.talnolio.jdi.event.JREventSet;

/**
 * Resumes an event set of the debugged VM once: either when the IDE resumes the wrapped set or when none of its events
 * is for the IDE.
 */
public class JRSuspendStrategy {

  private final EventSet underlying;
  private boolean resumed;

  public JRSuspendStrategy(JREventSet eventSet, EventSet underlying) {
    this.underlying = underlying;
  }

  public synchronized void onResume() {
    if (!resumed) {
      resumed = true;
      underlying.resume();
    }
  }
}
