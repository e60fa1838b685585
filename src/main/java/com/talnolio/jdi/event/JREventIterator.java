/*
 * Wraps a JDI event iterator so that each event it yields is a wrapper mirror bound to the virtual
 * machine wrapper. Every method delegates to the underlying iterator. Any Throwable thrown there
 * is passed to ExceptionFilter.processException together with this iterator, and the filter's
 * result is cast to the method's return type and returned.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;

public class JREventIterator implements EventIterator {

  private final JRVirtualMachine virtualMachine;
  private final EventIterator underlying;

  public JREventIterator(JRVirtualMachine virtualMachine, EventIterator underlying) {
    this.virtualMachine = virtualMachine;
    this.underlying = underlying;
  }

  public JRVirtualMachine virtualMachine() {
    return virtualMachine;
  }

  protected EventIterator underlying() {
    return underlying;
  }

  public boolean hasNext() {
    try {
      return underlying().hasNext();
    } catch (Throwable thr) {
      return (Boolean) ExceptionFilter.processException(this, thr);
    }
  }

  public Event next() {
    try {
      return JREventWrapper.wrap(virtualMachine(), underlying().next());
    } catch (Throwable thr) {
      return (Event) ExceptionFilter.processException(this, thr);
    }
  }

  public void remove() {
    try {
      underlying().remove();
    } catch (Throwable thr) {
      // For removal the filter's result is ignored, since there is nothing to return.
      ExceptionFilter.processException(this, thr);
    }
  }

  public Event nextEvent() {
    try {
      return JREventWrapper.wrap(virtualMachine(), underlying().nextEvent());
    } catch (Throwable thr) {
      return (Event) ExceptionFilter.processException(this, thr);
    }
  }
}
