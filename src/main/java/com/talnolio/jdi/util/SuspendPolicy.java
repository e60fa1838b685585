package com.talnolio.jdi.util;

import com.sun.jdi.request.EventRequest;

/**
 * The suspend policy of an event request.
 */
public enum SuspendPolicy {
  NONE, THREAD, ALL;

  public static SuspendPolicy of(int policy) {
    switch (policy) {
    case EventRequest.SUSPEND_NONE:
      return NONE;
    case EventRequest.SUSPEND_EVENT_THREAD:
      return THREAD;
    default:
      return ALL;
    }
  }
}
