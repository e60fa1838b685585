/*
 * Mirrors user breakpoint requests onto reloaded versions of their classes.
 * createBreakpointRequest records each request under its declaring type, together with a
 * RequestInfo that remembers its filters, enabled state and suspend policy. The filter and enable
 * methods update that record and push the change to any internal requests that already exist. When
 * resubmitBreakpoints runs for a type, the user requests and their internal copies are deleted in
 * the target VM, and each enabled request is rebuilt as fresh internal requests at every location
 * of its line. originalBreakpointRequest maps an internal request back to the user request it was
 * made for.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.InternalException;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of breakpoints and ensures that they are also applied to the new
 * reloaded versions of the breakpoint classes.
 */
public class RebelBreakpointManager {

  private static final Logger log = Logger.getLogger("breakpoint");

  private final JRVirtualMachine vm;
  /**
   * Maps all requests.
   */
  private Map<BreakpointRequest, RequestInfo> requestInfo = Collections.<BreakpointRequest, RequestInfo>synchronizedMap(new HashMap<BreakpointRequest, RequestInfo>());
  /**
   * Maps internal requests to our breakpoint requests.
   */
  private Map<BreakpointRequest, BreakpointRequest> originalRequest = Collections.<BreakpointRequest, BreakpointRequest>synchronizedMap(new HashMap<BreakpointRequest, BreakpointRequest>());
  /**
   * Maps registered breakpoint requests by declaring type.
   */

  private Map<ReferenceType, Collection<BreakpointRequest>> requestsByType
    = Collections.<ReferenceType, Collection<BreakpointRequest>>synchronizedMap(new HashMap<ReferenceType, Collection<BreakpointRequest>>());

  public RebelBreakpointManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  /**
   * Does nothing when breakpoint handling is off in Configuration, so no RequestInfo exists and
   * every later filter, enable or delete call for req is a no-op. Requests whose declaring type
   * has a versioned name are not registered either.
   */
  public void createBreakpointRequest(BreakpointRequest req) {
    if (!Configuration.getInstance().handleBreakpoints()) {
      return;
    }
    Location loc = req.location();
    ReferenceType rt = loc.declaringType();
    boolean isRebelType = vm.isReloadableType(rt);
    if (log.isEnabled()) {
      log.log("create " + loc + " " + rt.name() + "#" + loc.method().name() + " " + isRebelType);
    }
    if (!RebelConventions.isVersionedClassName(rt.name())) {
      // register
      requestInfo.put(req, new RequestInfo());
      // The get-then-put must be atomic; synchronizedMap locks on the map itself, so holding that
      // lock stops two threads from each creating a list for the same type and losing one of them.
      synchronized (requestsByType) {
        Collection<BreakpointRequest> requests = requestsByType.get(rt);
        if (requests == null) {
          requests = new ArrayList<BreakpointRequest>(1);
          requestsByType.put(rt, requests);
        }
        requests.add(req);
      }
    }
  }

  /**
   * A type with no registered requests is left alone.
   */
  public void resubmitBreakpoints(ReferenceType rt) {
    Collection<BreakpointRequest> requests = requestsByType.get(rt);

    if (requests == null)
      return;

    // delete first all
    for (BreakpointRequest req : requests) {
      // The user's own request is removed from the target VM as well, so from here on only
      // internal requests carry the breakpoint.
      delete(req);

      RequestInfo ri = getRequestInfo(req);
      if (ri != null) {
        for (BreakpointRequest br : ri.ourRequests) {
          delete(br);
        }
        // Clearing lets the rebuild below start from an empty list instead of keeping references
        // to requests that were just deleted.
        ri.ourRequests.clear();
      }
    }

    // submit back
    for (BreakpointRequest req : requests) {
      RequestInfo ri = getRequestInfo(req);
      // Only enabled requests are rebuilt; a disabled one is left with no internal requests, and
      // enabling it later only sets the flag until the next resubmit for its type.
      if (ri != null && ri.enabled) {
        recreateBreakpoint(req, ri);
      }
    }

  }

  /**
   * Failures reported as InternalException are ignored, so one failed deletion does not stop the
   * loops in resubmitBreakpoints.
   */
  private void delete(BreakpointRequest req) {
    try {
      vm.underlying().eventRequestManager().deleteEventRequest(req);
    } catch (InternalException ignored) {
    }
  }

  /**
   * Looks up every location of the original line in the declaring type, so a source line that
   * compiles to several code locations gets one internal request per location; two locations give
   * two requests, both mapped back to req in originalRequest. A type without line information
   * yields no requests.
   */
  private void recreateBreakpoint(BreakpointRequest req, RequestInfo ri) {
    Location loc = req.location();
    try {
      List<Location> locations = loc.declaringType().locationsOfLine(loc.lineNumber());
      for (Location newLoc : locations) {
        BreakpointRequest newReq = vm.underlying().eventRequestManager().createBreakpointRequest(newLoc);
        // addRequest copies the recorded filters and suspend policy onto the new request before it
        // sets the enabled state.
        ri.addRequest(newReq);
        originalRequest.put(newReq, req);
        if (log.isEnabled()) {
          log.log("resubmit " + loc + " " + loc.declaringType().name() + "#" + loc.method().name());
        }
      }
    } catch (AbsentInformationException ignored) {
    }
  }

  /**
   * Returns null for any request not created in recreateBreakpoint, including the user requests
   * themselves.
   */
  public EventRequest originalBreakpointRequest(EventRequest req) {
    return originalRequest.get(req);
  }

  /**
   * A request absent from requestInfo, whether never registered or already deleted, is ignored, so
   * deleting it twice is a no-op.
   */
  private void deleteBreakpointRequest(BreakpointRequest req) {
    RequestInfo ri = requestInfo.remove(req);
    if (ri == null) return;
    if (log.isEnabled()) {
      Location loc = req.location();
      ReferenceType rt = loc.declaringType();
      log.log("delete request " + loc + " " + rt.name() + "#" + loc.method().name());
    }
    // Each internal request is deleted in the target VM and unmapped, so originalBreakpointRequest
    // stops resolving it.
    for (BreakpointRequest r : ri.ourRequests) {
      try {
        vm.underlying().eventRequestManager().deleteEventRequest(r);
      } catch (InternalException ignored) {
      }
      originalRequest.remove(r);
    }
    // The declaring type is not looked up again; the search stops at the first type list that held
    // req.
    for (Collection<BreakpointRequest> requests : requestsByType.values()) {
      if (requests.remove(req))
        break;
    }
  }

  /**
   * Only clears this manager's bookkeeping; no request is deleted in the target VM here.
   */
  public void deleteAll() {
    requestInfo.clear();
    originalRequest.clear();
    requestsByType.clear();
  }

  /**
   * Requests of other kinds are ignored, so callers may pass mixed lists.
   */
  public void deleteEventRequest(EventRequest er) {
    if (er instanceof BreakpointRequest) {
      deleteBreakpointRequest((BreakpointRequest) er);
    }
  }

  public void deleteEventRequests(List<? extends EventRequest> requests) {
    if (requests == null) return;
    for (EventRequest er : requests) {
      deleteEventRequest(er);
    }
  }

  /**
   * Filter, enable and suspend-policy calls for unregistered requests are ignored; for registered
   * ones RequestInfo records the value and applies it to the current internal requests.
   */
  public void addInstanceFilter(BreakpointRequest req, ObjectReference or) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addInstanceFilter(or);
    }
  }

  public void addThreadFilter(BreakpointRequest req, ThreadReference tr) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addThreadFilter(tr);
    }
  }

  public void addCountFilter(BreakpointRequest req, int count) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addCountFilter(count);
    }
  }

  public void disable(BreakpointRequest req) {
    setEnabled(req, false);
  }

  public void enable(BreakpointRequest req) {
    setEnabled(req, true);
  }

  public void setEnabled(BreakpointRequest req, boolean val) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setEnabled(val);
    }
  }

  public void setSuspendPolicy(BreakpointRequest req, int policy) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setSuspendPolicy(policy);
    }
  }

  private RequestInfo getRequestInfo(BreakpointRequest req) {
    return requestInfo.get(req);
  }

  /**
   * Holds the user's settings for one breakpoint so that internal requests created later can be
   * given the same state; ourRequests lists those internal requests.
   */
  static class RequestInfo {
    List<ObjectReference> instanceFilters = new ArrayList<ObjectReference>(1);
    List<ThreadReference> threadFilters = new ArrayList<ThreadReference>(1);
    List<Integer> countFilters = new ArrayList<Integer>(1);
    /**
     * Starts disabled, like a newly created JDI request, so resubmitBreakpoints skips the
     * breakpoint until enable is called.
     */
    boolean enabled = false;
    int suspendPolicy;
    List<BreakpointRequest> ourRequests = new ArrayList<BreakpointRequest>(1);

    public void addInstanceFilter(ObjectReference or) {
      instanceFilters.add(or);
      for (BreakpointRequest req : ourRequests) {
        req.addInstanceFilter(or);
      }
    }

    public void addThreadFilter(ThreadReference tr) {
      threadFilters.add(tr);
      for (BreakpointRequest req : ourRequests) {
        req.addThreadFilter(tr);
      }
    }

    public void addCountFilter(int count) {
      countFilters.add(count);
      for (BreakpointRequest req : ourRequests) {
        req.addCountFilter(count);
      }
    }

    public void setEnabled(boolean val) {
      enabled = val;
      for (BreakpointRequest req : ourRequests) {
        req.setEnabled(val);
      }
    }

    public void setSuspendPolicy(int policy) {
      suspendPolicy = policy;
      for (BreakpointRequest req : ourRequests) {
        req.setSuspendPolicy(policy);
      }
    }

    /**
     * Filters go on before setEnabled because JDI rejects adding filters to an enabled request;
     * each stored count filter is re-added in the order it was recorded.
     */
    public void addRequest(BreakpointRequest req) {
      ourRequests.add(req);

      for (ObjectReference val : instanceFilters) {
        req.addInstanceFilter(val);
      }
      for (ThreadReference val : threadFilters) {
        req.addThreadFilter(val);
      }
      for (int val : countFilters) {
        req.addCountFilter(val);
      }

      req.setSuspendPolicy(suspendPolicy);
      req.setEnabled(enabled);
    }
  }
}
