/*
 * Stands between a debugger client and the target VM for method entry and exit breakpoints. For
 * each client request it creates its own request in the target VM and keeps an info object holding
 * the client's filters, enabled flag and suspend policy. Two maps link the pieces: one from the
 * client request to its info, and one from each of our requests back to the client request. Later
 * filter, enable and delete calls arrive keyed by the client request and are passed through the
 * info object to every request it owns. Class filters are rewritten so that reloadable classes are
 * matched by a name pattern ending in "$$M$*".
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remapping and manipulation of method breakpoints to redefined classes.
 */
public class RebelMethodBreakpointManager {
  
  private static final Logger log = Logger.getLogger("methodbreakpoint");
  private final JRVirtualMachine vm;
  
  /**
   * Keyed by the client's request. An entry exists only if createMethodEntryRequest ran while
   * breakpoint handling was on, and every later filter or enable call looks the request up here.
   */
  private final Map<MethodEntryRequest, MethodEntryRequestInfo> mapEntryRequestToRequestInfo = Collections.synchronizedMap(new HashMap<MethodEntryRequest, MethodEntryRequestInfo>());
  /**
   * Reverse lookup from each request this class created back to the client's request, used when an
   * event from our request must be reported as the client's.
   */
  private final Map<MethodEntryRequest, MethodEntryRequest> mapEntryRequestToOriginalRequest = Collections.synchronizedMap(new HashMap<MethodEntryRequest, MethodEntryRequest>());
  
  /**
   * Same role as the entry-request map, for method exit requests.
   */
  private final Map<MethodExitRequest, MethodExitRequestInfo> mapExitRequestToRequestInfo = Collections.synchronizedMap(new HashMap<MethodExitRequest, MethodExitRequestInfo>());
  /**
   * Reverse lookup from our exit requests to the client's exit request.
   */
  private final Map<MethodExitRequest, MethodExitRequest> mapExitRequestToOriginalRequest = Collections.synchronizedMap(new HashMap<MethodExitRequest, MethodExitRequest>());
  
  public RebelMethodBreakpointManager(JRVirtualMachine vm) {
    this.vm = vm;
  }
  
  /**
   * Original in this context means "not related to rebel-transformed classes".
   * So if this request is not a method entry/exit request, it does not affect us and is returned as is.
   */
  public EventRequest findOriginalRequest(final EventRequest r) {
    // A null request maps to null without a map lookup.
    if (r == null)
      return null;
    if (r instanceof MethodEntryRequest) {
      // Returns null when the request is not one of ours, for example when the client's own entry
      // request is passed in, because the map holds only our requests as keys.
      return mapEntryRequestToOriginalRequest.get(r);
    }
    else if (r instanceof MethodExitRequest) {
      return mapExitRequestToOriginalRequest.get(r);
    }
    // Other request kinds are never replaced here, so they are their own original.
    return r;
  }
  
  /**
   * Intercepts jdwp calls to register new exit method breakpoint.
   * We create a request of our own and map it back to the original one.
   * @param req
   */
  public void createMethodExitRequest(final MethodExitRequest req) {
    // With breakpoint handling off nothing is recorded, so all later calls for this request find
    // no info and do nothing.
    if (!Configuration.getInstance().handleBreakpoints()) {
      return;
    }
    final MethodExitRequestInfo ri = new MethodExitRequestInfo();
    // The info is registered before our request is made, so filter calls that arrive after this
    // method returns can find it.
    mapExitRequestToRequestInfo.put(req, ri);
    
    final MethodExitRequest newReq = vm.underlying().eventRequestManager().createMethodExitRequest();
    // At this point the info has no filters, suspend policy 0 (EventRequest.SUSPEND_NONE) and
    // enabled false, so the new request starts disabled and unfiltered.
    ri.addRequest(newReq);
    mapExitRequestToOriginalRequest.put(newReq, req);
  }
  
  /**
   * Intercepts jdwp calls to register new entry method breakpoint.
   * We create a request of our own and map it back to the original one.
   * @param req
   */
  public void createMethodEntryRequest(final MethodEntryRequest req) {
    if (!Configuration.getInstance().handleBreakpoints()) {
      return;
    }
    final MethodEntryRequestInfo ri = new MethodEntryRequestInfo();
    // Registered first for the same reason as in createMethodExitRequest: later filter and enable
    // calls look the client request up here.
    mapEntryRequestToRequestInfo.put(req, ri);
    
    final MethodEntryRequest newReq = vm.underlying().eventRequestManager().createMethodEntryRequest();
    ri.addRequest(newReq);
    // Lets events raised by newReq be traced back to the client's req.
    mapEntryRequestToOriginalRequest.put(newReq, req);
  }
  
  private void deleteMethodEntryRequest(final MethodEntryRequest req) {
    // Removing the info first means that a second delete of the same client request finds nothing
    // and returns early.
    final MethodEntryRequestInfo ri = mapEntryRequestToRequestInfo.remove(req);
    if (ri == null)
      return;
    // Deletes each request we created for this client request from the VM and drops its reverse
    // mapping, so no event from it can be mapped back afterwards.
    for (final MethodEntryRequest r : ri.ourRequests) {
      vm.underlying().eventRequestManager().deleteEventRequest(r);
      mapEntryRequestToOriginalRequest.remove(r);
    }
  }
  
  private void deleteMethodExitRequest(final MethodExitRequest req) {
    final MethodExitRequestInfo ri = mapExitRequestToRequestInfo.remove(req);
    if (ri == null)
      return;
    // Same clean-up as for entry requests: delete our requests from the VM and forget their
    // mapping to the client request.
    for (final MethodExitRequest r : ri.ourRequests) {
      vm.underlying().eventRequestManager().deleteEventRequest(r);
      mapExitRequestToOriginalRequest.remove(r);
    }
  }
  
  /**
   * Request kinds other than method entry and exit are ignored here.
   */
  public void deleteEventRequest(final EventRequest er) {
    if (er instanceof MethodEntryRequest) {
      deleteMethodEntryRequest((MethodEntryRequest)er);
    }
    else if (er instanceof MethodExitRequest) {
      deleteMethodExitRequest((MethodExitRequest)er);
    }
  }
  
  /**
   * A null list is treated as empty.
   */
  public void deleteEventRequests(final List<? extends EventRequest> requests) {
    if (requests == null)
      return;
    for (final EventRequest er : requests) {
      deleteEventRequest(er);
    }
  }
  
  public void allBreakpointsDeleted() {
  }
  
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //      FILTERING INFRASTRUCTURE
  //
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  
  static abstract class MethodRequestInfo {
    /**
     * Each list mirrors every filter the client has set, so that addRequest can repeat all of them
     * on a request created later.
     */
    final List<String> classExclusionFilters = new ArrayList<String>(1);
    final List<String> classFilters = new ArrayList<String>(1);
    final List<ObjectReference> instanceFilters = new ArrayList<ObjectReference>(1);
    final List<ThreadReference> threadFilters = new ArrayList<ThreadReference>(1);
    final List<Integer> countFilters = new ArrayList<Integer>(1);
    final List<ReferenceType> classTypeFilters = new ArrayList<ReferenceType>(1);
    final List<String> sourceNamePatternFilters = new ArrayList<String>(1);
    
    // as we're changing string to match rebel-proxy classes, we will disable some of them
    volatile boolean enabled = false;
    /**
     * setEnabled always records the flag, but it passes the flag on to our requests only after
     * mayEnable() has been called.
     */
    volatile boolean mayEnable = false;
    /**
     * Starts at 0, which is EventRequest.SUSPEND_NONE, until the client sets a policy.
     */
    volatile int suspendPolicy;
    
    public void mayEnable() {
      this.mayEnable = true;
    }
  }

  /**
   * Tracks one client method entry request and all the entry requests created for it. Each setter
   * records the value and then repeats it on every owned request.
   */
  static class MethodEntryRequestInfo extends MethodRequestInfo {
    /**
     * Requests this class created in the VM on behalf of one client request; deletion removes all
     * of them.
     */
    final List<MethodEntryRequest> ourRequests = new ArrayList<MethodEntryRequest>(1);
    // reference types that were given as class filters
    final List<ReferenceType> originalClassTypeFilters = new ArrayList<ReferenceType>(1);
    
    public void addClassExclusionFilter(final String classPattern) {
      classExclusionFilters.add(classPattern);
      for (final MethodEntryRequest req : ourRequests) {
        req.addClassExclusionFilter(classPattern);
      }
    }
    
    public void addClassFilter(final String classPattern) {
      classFilters.add(classPattern);
      for (final MethodEntryRequest req : ourRequests) {
        req.addClassFilter(classPattern);
      }
    }
    
    public void addClassFilter(final ReferenceType rt) {
      classTypeFilters.add(rt);
      for (final MethodEntryRequest req : ourRequests) {
        req.addClassFilter(rt);
      }
      // Only this ReferenceType overload records the type as an original class filter; string
      // patterns are not recorded here.
      addOriginalClassFilter(rt);
    }
    
    public void addOriginalClassFilter(final ReferenceType rt) {
      originalClassTypeFilters.add(rt);
    }
    
    public boolean hasReloadableClassTypeFilter() {
      // True once any ReferenceType class filter has been added through
      // addClassFilter(ReferenceType) or addOriginalClassFilter.
      return !originalClassTypeFilters.isEmpty();
    }

    public void addInstanceFilter(final ObjectReference or) {
      instanceFilters.add(or);
      for (final MethodEntryRequest req : ourRequests) {
        req.addInstanceFilter(or);
      }
    }

    public void addThreadFilter(final ThreadReference tr) {
      threadFilters.add(tr);
      for (final MethodEntryRequest req : ourRequests) {
        req.addThreadFilter(tr);
      }
    }

    public void addCountFilter(final int count) {
      countFilters.add(count);
      for (final MethodEntryRequest req : ourRequests) {
        req.addCountFilter(count);
      }
    }

    public void setEnabled(final boolean val) {
      enabled = val;
      // Before mayEnable() the value is only stored; addRequest still applies the stored value to
      // any request added later.
      if (!mayEnable)
        return;
      for (final MethodEntryRequest req : ourRequests) {
        req.setEnabled(val);
      }
    }
    
    public void setSuspendPolicy(int policy) {
      suspendPolicy = policy;
      for (final MethodEntryRequest req : ourRequests) {
        req.setSuspendPolicy(policy);
      }
    }

    /**
     * Adds another request for tracking.
     * 
     * Ensures all parameters are set for this request
     * @param evtRequest
     */
    public void addRequest(final EventRequest evtRequest) {
      // The cast throws ClassCastException if the caller passes any other request kind.
      final MethodEntryRequest req = (MethodEntryRequest)evtRequest;
      ourRequests.add(req);
      // Filters are replayed in full before the request is enabled, since JDI accepts filters only
      // while a request is disabled.
      for (final String s : classExclusionFilters) {
        req.addClassExclusionFilter(s);
      }
      for (final String s : classFilters) {
        req.addClassFilter(s);
      }
      for (final ReferenceType rt : classTypeFilters) {
        req.addClassFilter(rt);
      }
      for (final Integer rt : countFilters) {
        req.addCountFilter(rt);
      }
      for (final ObjectReference rt : instanceFilters) {
        req.addInstanceFilter(rt);
      }
      for (final ThreadReference rt : threadFilters) {
        req.addThreadFilter(rt);
      }
      req.setSuspendPolicy(suspendPolicy);
      // Enabled last, and with the stored flag whether or not mayEnable() was called.
      req.setEnabled(enabled);
    }
  }
  
  /**
   * Exit-request twin of MethodEntryRequestInfo. It keeps no list of original class types, so a
   * ReferenceType filter is only recorded and forwarded.
   */
  static class MethodExitRequestInfo extends MethodRequestInfo {
    final List<MethodExitRequest> ourRequests = new ArrayList<MethodExitRequest>(1);
    
    public void addClassExclusionFilter(final String classPattern) {
      classExclusionFilters.add(classPattern);
      for (final MethodExitRequest req : ourRequests) {
        req.addClassExclusionFilter(classPattern);
      }
    }
    
    public void addClassFilter(final String classPattern) {
      classFilters.add(classPattern);
      for (final MethodExitRequest req : ourRequests) {
        req.addClassFilter(classPattern);
      }
    }
    
    public void addClassFilter(final ReferenceType rt) {
      classTypeFilters.add(rt);
      for (final MethodExitRequest req : ourRequests) {
        req.addClassFilter(rt);
      }
    }

    public void addInstanceFilter(final ObjectReference or) {
      instanceFilters.add(or);
      for (final MethodExitRequest req : ourRequests) {
        req.addInstanceFilter(or);
      }
    }

    public void addThreadFilter(final ThreadReference tr) {
      threadFilters.add(tr);
      for (final MethodExitRequest req : ourRequests) {
        req.addThreadFilter(tr);
      }
    }

    public void addCountFilter(final int count) {
      countFilters.add(count);
      for (final MethodExitRequest req : ourRequests) {
        req.addCountFilter(count);
      }
    }

    public void setEnabled(final boolean val) {
      enabled = val;
      // The same mayEnable gate as for entry requests: the flag is stored but not passed on until
      // mayEnable() is called.
      if (!mayEnable)
        return;
      for (final MethodExitRequest req : ourRequests) {
        req.setEnabled(val);
      }
    }
    
    public void setSuspendPolicy(int policy) {
      suspendPolicy = policy;
      for (final MethodExitRequest req : ourRequests) {
        req.setSuspendPolicy(policy);
      }
    }

    /**
     * Adds another request for tracking.
     * 
     * Ensures all parameters are set for this request
     * @param evtRequest
     */
    public void addRequest(final EventRequest evtRequest) {
      // Replays every recorded filter and the suspend policy onto the new exit request before
      // enabling it with the stored flag.
      final MethodExitRequest req = (MethodExitRequest)evtRequest;
      ourRequests.add(req);
      for (final String s : classExclusionFilters) {
        req.addClassExclusionFilter(s);
      }
      for (final String s : classFilters) {
        req.addClassFilter(s);
      }
      for (final ReferenceType rt : classTypeFilters) {
        req.addClassFilter(rt);
      }
      for (final Integer rt : countFilters) {
        req.addCountFilter(rt);
      }
      for (final ObjectReference rt : instanceFilters) {
        req.addInstanceFilter(rt);
      }
      for (final ThreadReference rt : threadFilters) {
        req.addThreadFilter(rt);
      }
      req.setSuspendPolicy(suspendPolicy);
      req.setEnabled(enabled);
    }
  }
  
  /**
   * Instance, thread and count filters are passed on without change; requests never registered
   * through a create call are ignored.
   */
  public void addInstanceFilter(final EventRequest req, final ObjectReference or) {
    if (req instanceof MethodEntryRequest) {
      final MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest)req);
      if (ri != null)
        ri.addInstanceFilter(or);
    }
    else if (req instanceof MethodExitRequest) {
      final MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest)req);
      if (ri != null)
        ri.addInstanceFilter(or);
    }
  }
  
  public void addThreadFilter(final EventRequest req, final ThreadReference tr) {
    if (req instanceof MethodEntryRequest) {
      final MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest)req);
      if (ri != null)
        ri.addThreadFilter(tr);
    }
    else if (req instanceof MethodExitRequest) {
      final MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest)req);
      if (ri != null)
        ri.addThreadFilter(tr);
    }
  }
  
  public void addCountFilter(final EventRequest req, final int count) {
    if (req instanceof MethodEntryRequest) {
      final MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest)req);
      if (ri != null)
        ri.addCountFilter(count);
    }
    else if (req instanceof MethodExitRequest) {
      final MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest)req);
      if (ri != null)
        ri.addCountFilter(count);
    }
  }
  
  public void disable(final EventRequest req) {
    setEnabled(req, false);
  }

  public boolean enable(final EventRequest req) {
    return setEnabled(req, true);
  }

  /**
   * Always returns true, whether or not the request was found.
   */
  public boolean setEnabled(final EventRequest req, final boolean val) {
    if (req instanceof MethodEntryRequest) {
      final MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest)req);
      if (ri != null)
        ri.setEnabled(val);
    }
    else if (req instanceof MethodExitRequest) {
      final MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest)req);
      if (ri != null)
        ri.setEnabled(val);
    }
    return true;
  }
  
  /**
   * There are separate overloads per request kind, so the caller must already hold the typed
   * request.
   */
  public void setSuspendPolicy(final MethodEntryRequest req, int policy) {
    final MethodEntryRequestInfo ri = getRequestInfo(req);
    if (ri != null)
      ri.setSuspendPolicy(policy);
  }
  
  public void setSuspendPolicy(final MethodExitRequest req, int policy) {
    final MethodExitRequestInfo ri = getRequestInfo(req);
    if (ri != null)
      ri.setSuspendPolicy(policy);
  }
  
  private MethodEntryRequestInfo getRequestInfo(final MethodEntryRequest req) {
    return mapEntryRequestToRequestInfo.get(req);
  }
  
  private MethodExitRequestInfo getRequestInfo(final MethodExitRequest req) {
    return mapExitRequestToRequestInfo.get(req);
  }
  
  /**
   * Exclusion patterns are passed on unchanged, unlike class filters.
   */
  public void addClassExclusionFilter(final EventRequest req, final String classPattern) {
    if (req instanceof MethodEntryRequest) {
      final MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest)req);
      if (ri != null)
        ri.addClassExclusionFilter(classPattern);
    }
    else if (req instanceof MethodExitRequest) {
      final MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest)req);
      if (ri != null)
        ri.addClassExclusionFilter(classPattern);
    }
  }
  
  public void addClassFilter(final EventRequest req, final ReferenceType rt) {
    if (req instanceof MethodEntryRequest) {
      final MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest)req);
      if (ri != null) {
        // for reloadable types the filter is set to the rebel-transformed classes of the proxy type
        final ReferenceType proxyType = vm.proxyType(rt);
        if (vm.isReloadableType(proxyType)) {
          // Example: a proxy type named a.B gives the pattern "a.B$$M$*", which matches class
          // names that start with "a.B$$M$".
          ri.addClassFilter(proxyType.name() + "$$M$" + "*");
          ri.mayEnable(); // don't enable it right away
        }
        else {
          // For a type that is not reloadable, mayEnable() is not called, so setEnabled keeps only
          // recording the flag.
          ri.addClassFilter(rt);
        }
      }
    }
    else if (req instanceof MethodExitRequest) {
      final MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest)req);
      if (ri != null) {
        final ReferenceType proxyType = vm.proxyType(rt);
        if (vm.isReloadableType(proxyType)) {
          // Same rewrite as for entry requests, using the proxy type's name.
          ri.addClassFilter(proxyType.name() + "$$M$" + "*");
          ri.mayEnable();
        }
        else {
          ri.addClassFilter(rt);
        }
      }
    }
  }
  
  /**
   * Class patterns without wildcards are redirected to the rebel-transformed classes.
   * @param req
   * @param classPattern
   */
  public void addClassFilter(final EventRequest req, final String classPattern) {
    // classPattern must be non-null, since startsWith is called on it.
    if (req instanceof MethodEntryRequest) {
      final MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest)req);
      if (ri != null) {
        String modifiedClassPattern;
        // A pattern that starts or ends with "*" is kept as is, for example "*.Foo" or "com.x.*".
        if (classPattern.startsWith("*") || classPattern.endsWith("*")) {
          modifiedClassPattern = classPattern;
        }
        else {
          // we suppose class pattern is global and we will find exactly matching class
          modifiedClassPattern = classPattern + "$$M$" + "*";
          ri.mayEnable(); // don't enable it right away
        }
        ri.addClassFilter(modifiedClassPattern);
      }
    }
    else if (req instanceof MethodExitRequest) {
      final MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest)req);
      if (ri != null) {
        String modifiedClassPattern;
        // Same rule as for entry requests: patterns with a leading or trailing "*" are left
        // unchanged, and any other pattern gets the "$$M$*" suffix.
        if (classPattern.startsWith("*") || classPattern.endsWith("*")) {
          modifiedClassPattern = classPattern;
        }
        else {
          // we suppose class pattern is global and we will find exactly matching class
          modifiedClassPattern = classPattern + "$$M$" + "*";
          ri.mayEnable(); // don't enable it right away
        }
        ri.addClassFilter(modifiedClassPattern);
      }
    }
  }
}
