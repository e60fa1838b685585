/*
 * Converts JDI event objects into this package's JR wrappers bound to a JRVirtualMachine, and
 * removes those wrappers again. The wrap overloads turn a queue, set, iterator or single event
 * into its JR counterpart, and each maps null to null. For a single event, the wrapper class is
 * chosen by testing the event's JDI interface. The unwrap methods replace a JREvent by its
 * underlying() event and leave any other object as it is, either for one value or across a
 * collection into a new list.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.event.AccessWatchpointEvent;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.MonitorContendedEnterEvent;
import com.sun.jdi.event.MonitorContendedEnteredEvent;
import com.sun.jdi.event.MonitorWaitEvent;
import com.sun.jdi.event.MonitorWaitedEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.event.WatchpointEvent;
import com.talnolio.jdi.JRVirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JREventWrapper {

  /**
   * The container overloads share one rule: a non-null input is wrapped together with vm in the
   * matching JR class, and null gives null.
   */
  public static EventQueue wrap(JRVirtualMachine vm, EventQueue queue) {
    if (queue != null) {
      return new JREventQueue(vm, queue);
    } else {
      return null;
    }
  }

  public static EventSet wrap(JRVirtualMachine vm, EventSet set) {
    if (set != null) {
      return new JREventSet(vm, set);
    } else {
      return null;
    }
  }

  public static EventIterator wrap(JRVirtualMachine vm, EventIterator iterator) {
    if (iterator != null) {
      return new JREventIterator(vm, iterator);
    } else {
      return null;
    }
  }

  /**
   * Class prepare and unload are tested first, then the locatable kinds, then thread and VM
   * lifecycle events in the last branch. Only the concrete types named here are handled. Any other
   * event falls out of its branch to the IllegalArgumentException at the end, including a
   * locatable event that matches none of the inner tests.
   */
  public static Event wrap(JRVirtualMachine vm, Event event) {
    if (event == null) {
      return null;
    } else if (event instanceof ClassPrepareEvent) {
      return new JRClassPrepareEvent(vm, (ClassPrepareEvent) event);
    } else if (event instanceof ClassUnloadEvent) {
      return new JRClassUnloadEvent(vm, (ClassUnloadEvent) event);
    } else if (event instanceof LocatableEvent) {
      if (event instanceof BreakpointEvent) {
        return new JRBreakpointEvent(vm, (BreakpointEvent) event);
      } else if (event instanceof ExceptionEvent) {
        return new JRExceptionEvent(vm, (ExceptionEvent) event);
      } else if (event instanceof MethodEntryEvent) {
        return new JRMethodEntryEvent(vm, (MethodEntryEvent) event);
      } else if (event instanceof MethodExitEvent) {
        return new JRMethodExitEvent(vm, (MethodExitEvent) event);
      } else if (event instanceof MonitorContendedEnteredEvent) {
        return new JRMonitorContendedEnteredEvent(vm, (MonitorContendedEnteredEvent) event);
      } else if (event instanceof MonitorContendedEnterEvent) {
        return new JRMonitorContendedEnterEvent(vm, (MonitorContendedEnterEvent) event);
      } else if (event instanceof MonitorWaitedEvent) {
        return new JRMonitorWaitedEvent(vm, (MonitorWaitedEvent) event);
      } else if (event instanceof MonitorWaitEvent) {
        return new JRMonitorWaitEvent(vm, (MonitorWaitEvent) event);
      } else if (event instanceof StepEvent) {
        return new JRStepEvent(vm, (StepEvent) event);
      } else if (event instanceof WatchpointEvent) {
        // A WatchpointEvent is returned only as an access or a modification watchpoint; a
        // watchpoint of neither kind ends at the exception below.
        if (event instanceof AccessWatchpointEvent) {
          return new JRAccessWatchpointEvent(vm, (AccessWatchpointEvent) event);
        } else if (event instanceof ModificationWatchpointEvent) {
          return new JRModificationWatchpointEvent(vm, (ModificationWatchpointEvent) event);
        }
      }
    } else {
      if (event instanceof ThreadDeathEvent) {
        return new JRThreadDeathEvent(vm, (ThreadDeathEvent) event);
      } else if (event instanceof ThreadStartEvent) {
        return new JRThreadStartEvent(vm, (ThreadStartEvent) event);
      } else if (event instanceof VMDeathEvent) {
        return new JRVMDeathEvent(vm, (VMDeathEvent) event);
      } else if (event instanceof VMDisconnectEvent) {
        return new JRVMDisconnectEvent(vm, (VMDisconnectEvent) event);
      } else if (event instanceof VMStartEvent) {
        return new JRVMStartEvent(vm, (VMStartEvent) event);
      }
    }
    // Reached by any non-null event that no branch returned for; the message carries the event's
    // string form.
    throw new IllegalArgumentException("unknown event type: " + event);
  }

  /**
   * Returns the JDI event held by a JR wrapper. Any other event, null included, comes back as
   * given, so unwrapping an already plain event changes nothing.
   */
  public static Event unwrap(Event event) {
    if (event instanceof JREvent) {
      return ((JREvent) event).underlying();
    } else {
      return event;
    }
  }

  /**
   * Same rule for an arbitrary object: a JREvent is cast and passed to unwrap for its underlying
   * event, and anything else is returned unchanged.
   */
  public static Object unwrap(Object event) {
    if (event instanceof JREvent) {
      return unwrap((JREvent) event);
    } else {
      return event;
    }
  }

  /**
   * Builds a new list sized to the input, with each element unwrapped in iteration order. The
   * input is not modified, null gives null and an empty input gives an empty list.
   */
  public static Collection<Object> unwrapEventObjects(Collection<?> list) {
    if (list == null) {
      return null;
    }
    List<Object> result = new ArrayList<Object>(list.size());
    for (Object o : list) {
      result.add(unwrap(o));
    }
    return result;
  }

  /**
   * Typed variant for event collections with the same rules: a fresh list in the same order,
   * wrappers replaced by their underlying events, and null passed through.
   */
  public static Collection<? extends Event> unwrapEvents(Collection<? extends Event> list) {
    if (list == null) {
      return null;
    }
    List<Event> result = new ArrayList<Event>(list.size());
    for (Event e : list) {
      result.add(unwrap(e));
    }
    return result;
  }
}
