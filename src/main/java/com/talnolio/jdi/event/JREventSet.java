/*
 * Mirrors a JDI event set inside the wrapper layer. The constructor copies the underlying events
 * in order and records the thread of the first event that carries one. It then passes the copy and
 * a suspend strategy to the VM's event manager and keeps the list that comes back. Size, contains,
 * toArray and both iterators read that kept list. Each event handed out by an iterator first sets
 * the showUnfilteredFrames flag from its breakpoint's suspend policy. Resuming goes through the
 * suspend strategy, while add, remove, clear, the bulk methods and typed toArray log a warning and
 * throw UnsupportedOperationException.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMStartEvent;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.util.BreakPointAccessor;
import com.talnolio.jdi.util.JRSuspendStrategy;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.SuspendPolicy;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class JREventSet extends JRMirror implements EventSet {

  private static final Logger log = Logger.getLogger("eventset");

  /**
   * Holds the list returned by the event manager's handleEvents, not the underlying set, and every
   * collection read in this class uses it.
   */
  private final List<Event> events;
  private final JRSuspendStrategy suspendStrategy;
  private final ThreadReference eventThread;

  public JREventSet(JRVirtualMachine vm, EventSet underlying) {
    super(vm, underlying);
    // Assigned before the suspend strategy is built, so the field is already set when the strategy
    // receives this.
    this.eventThread = getEventThread(underlying);
    this.suspendStrategy = new JRSuspendStrategy(this, underlying);
    // handleEvents gets a fresh copy in the underlying iteration order, and the list it returns
    // becomes events.
    this.events = vm.eventManager().handleEvents(suspendStrategy, getEvents(underlying));
  }

  /**
   * Returns the thread of the first event, in iteration order, that is one of the five checked
   * kinds, skipping all other kinds, and returns null when none is present. ClassPrepareEvent is
   * tested before LocatableEvent, so a set holding a ClassPrepareEvent and then a breakpoint event
   * yields the class-prepare thread.
   */
  private ThreadReference getEventThread(EventSet underlying) {
    for (EventIterator it = underlying.eventIterator(); it.hasNext(); ) {
      Event e = it.nextEvent();
      if (e instanceof ClassPrepareEvent) {
        return ((ClassPrepareEvent) e).thread();
      } else if (e instanceof LocatableEvent) {
        return ((LocatableEvent) e).thread();
      } else if (e instanceof ThreadDeathEvent) {
        return ((ThreadDeathEvent) e).thread();
      } else if (e instanceof ThreadStartEvent) {
        return ((ThreadStartEvent) e).thread();
      } else if (e instanceof VMStartEvent) {
        return ((VMStartEvent) e).thread();
      }
    }
    return null;
  }

  /**
   * Copies in iteration order, and an empty set gives an empty list.
   */
  private static List<Event> getEvents(EventSet eventSet) {
    List<Event> result = new ArrayList<Event>();
    for (EventIterator it = eventSet.eventIterator(); it.hasNext(); ) {
      result.add(it.nextEvent());
    }
    return result;
  }

  public ThreadReference getEventThread() {
    return eventThread;
  }

  @Override
  public EventSet underlying() {
    return (EventSet) super.underlying();
  }

  public EventIterator eventIterator() {
    try {
      // EventIt sets the frame flag for each event, and JREventWrapper.wrap is applied to the
      // whole iterator. Any failure returns ExceptionFilter's result cast to EventIterator.
      return JREventWrapper.wrap(jrVirtualMachine(), new EventIt(jrVirtualMachine().breakpointAccessor(), events.iterator()));
    } catch (Throwable thr) {
      return (EventIterator) ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * Returns the kept events unchanged. Before each one it sets showUnfilteredFrames to true only
   * when the accessor reports SuspendPolicy.NONE for that event's breakpoint, and false otherwise.
   * Removal always throws.
   */
  private static class EventIt implements EventIterator {
    final Iterator<Event> it;
    final BreakPointAccessor breakPointAccessor;

    EventIt(BreakPointAccessor accessor, Iterator<Event> it) {
      this.it = it;
      this.breakPointAccessor = accessor;
    }

    public boolean hasNext() {
      return it.hasNext();
    }

    public Event next() {
      Event next = it.next();
      StackFrameUtil.showUnfilteredFrames.set(breakPointAccessor.getBreakpointSuspendPolicy(next) == SuspendPolicy.NONE);
      return next;
    }

    public Event nextEvent() {
      Event next = it.next();
      StackFrameUtil.showUnfilteredFrames.set(breakPointAccessor.getBreakpointSuspendPolicy(next) == SuspendPolicy.NONE);
      return next;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  public void resume() {
    // The VM is told the thread state changed before the strategy resumes. An exception from
    // onResume is logged and passed to ExceptionFilter instead of propagating from this method.
    jrVirtualMachine().threadStateChanged();
    try {
      suspendStrategy.onResume();
    } catch (Throwable thr) {
      log.error(thr);
      ExceptionFilter.processException(this, thr);
    }
  }

  public int suspendPolicy() {
    try {
      return underlying().suspendPolicy();
    } catch (Throwable thr) {
      return (Integer) ExceptionFilter.processException(this, thr);
    }
  }

  public int size() {
    return events.size();
  }

  public boolean isEmpty() {
    return events.isEmpty();
  }

  public boolean contains(Object o) {
    // A JREvent argument is unwrapped first, so a wrapped event can match its underlying event in
    // the kept list.
    if (o instanceof JREvent) {
      o = JREventWrapper.unwrap(o);
    }
    return events.contains(o);
  }

  public Iterator<Event> iterator() {
    try {
      final Iterator<Event> it = events.iterator();
      if (it == null) {
        return null;
      }
      return new Iterator<Event>() {
        public boolean hasNext() {
          return it.hasNext();
        }

        public Event next() {
          Event next = it.next();
          // Unlike EventIt, this iterator reads the accessor from the VM on each call and wraps
          // each event itself, and its remove delegates to the list's iterator.
          StackFrameUtil.showUnfilteredFrames.set(jrVirtualMachine().breakpointAccessor().getBreakpointSuspendPolicy(next)
              == SuspendPolicy.NONE);
          return JREventWrapper.wrap(jrVirtualMachine(), next);
        }

        public void remove() {
          it.remove();
        }
      };
    } catch (Throwable thr) {
      return (Iterator) ExceptionFilter.processException(this, thr);
    }
  }

  public Object[] toArray() {
    // Works on the array that toArray returns, replacing each element with its wrapper, so the
    // kept list itself is not changed.
    Object[] objects = events.toArray();
    for (int i = 0; i < objects.length; i++) {
      objects[i] = JREventWrapper.wrap(jrVirtualMachine(), (Event) objects[i]);
    }
    return objects;
  }

  public <T> T[] toArray(T[] a) {
    ExceptionFilter.warning(this, "Called toArray()");
    throw new UnsupportedOperationException();
  }

  public boolean add(Event o) {
    ExceptionFilter.warning(this, "Called add(Event)");
    throw new UnsupportedOperationException();
  }

  public boolean remove(Object o) {
    ExceptionFilter.warning(this, "Called remove(Object)");
    throw new UnsupportedOperationException();
  }

  public boolean containsAll(Collection<?> c) {
    ExceptionFilter.warning(this, "Called containsAll(Collection)");
    throw new UnsupportedOperationException();
  }

  public boolean addAll(Collection<? extends Event> c) {
    ExceptionFilter.warning(this, "Called addAll(Collection)");
    throw new UnsupportedOperationException();
  }

  public boolean retainAll(Collection<?> c) {
    ExceptionFilter.warning(this, "Called retainAll(Collection)");
    throw new UnsupportedOperationException();
  }

  public boolean removeAll(Collection<?> c) {
    ExceptionFilter.warning(this, "Called removeAll(Collection)");
    throw new UnsupportedOperationException();
  }

  public void clear() {
    ExceptionFilter.warning(this, "Called clear()");
    throw new UnsupportedOperationException();
  }
}
