package com.talnolio.jdi.util;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks at the events of the debugged VM before the IDE does: notices reloaded classes, drops the events of JRebel's
 * threads and classes and of steps that were passed on over generated code, and resumes the VM when no event is left.
 */
public class RebelEventManager {

  private static final Logger log = Logger.getLogger("events");

  private final JRVirtualMachine vm;

  public RebelEventManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  public List<Event> handleEvents(JRSuspendStrategy suspendStrategy, List<Event> events) {
    List<Event> result = new ArrayList<Event>(events.size());
    for (Event e : events) {
      if (keep(e)) {
        result.add(e);
      } else if (log.isEnabled()) {
        log.log("hidden " + e);
      }
    }
    if (result.isEmpty() && !events.isEmpty()) {
      vm.threadStateChanged();
      suspendStrategy.onResume();
    }
    return result;
  }

  private boolean keep(Event e) {
    if (e instanceof ClassPrepareEvent) {
      // also when JRebel's own thread loads the class: the IDE sets its breakpoints in the new version
      ReferenceType rt = ((ClassPrepareEvent) e).referenceType();
      if (RebelConventions.isRetransformMarkerClassName(rt.name())) {
        return false;
      }
      if (RebelConventions.isVersionedClassName(rt.name())) {
        vm.classReloaded(rt);
      }
      return true;
    }
    ThreadReference thread = thread(e);
    if (thread != null && Configuration.getInstance().hideRebelThreads() && VmUtil.isRebelThread(thread)) {
      return false;
    }
    if (e instanceof StepEvent) {
      return !vm.stepManager().handleStepEvent((StepEvent) e);
    }
    return true;
  }

  private static ThreadReference thread(Event e) {
    if (e instanceof LocatableEvent) {
      return ((LocatableEvent) e).thread();
    } else if (e instanceof ThreadStartEvent) {
      return ((ThreadStartEvent) e).thread();
    } else if (e instanceof ThreadDeathEvent) {
      return ((ThreadDeathEvent) e).thread();
    }
    return null;
  }

  /** Leaves out the requests copied onto reloaded classes. */
  public List<BreakpointRequest> filterOurBreakpointRequest(List<BreakpointRequest> requests) {
    List<BreakpointRequest> result = new ArrayList<BreakpointRequest>(requests.size());
    for (BreakpointRequest r : requests) {
      if (vm.breakpointManager().originalBreakpointRequest(r) == null) {
        result.add(r);
      }
    }
    return result;
  }
}
