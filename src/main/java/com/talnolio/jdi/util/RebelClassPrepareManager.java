/*
 * Tracks user class-prepare requests so that classes reloaded under versioned names are also
 * reported. createClassPrepareRequest records a RequestInfo for each user request, and the filter,
 * enable and suspend-policy methods store each setting there and copy it to internal requests. A
 * plain class-name filter triggers an internal request matching that name followed by the
 * versioned infix and any suffix, while a pattern starting or ending with an asterisk only marks
 * the user request as a wildcard request. originalClassPrepareRequest and
 * filterOurClassPrepareRequest let callers map internal requests back to user requests or hide
 * them from request lists.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RebelClassPrepareManager {

  private static final Logger log = Logger.getLogger("classprepare");

  private final JRVirtualMachine vm;
  /**
   * Maps all requests.
   */
  private Map<ClassPrepareRequest, RequestInfo> requestInfo = Collections.<ClassPrepareRequest, RequestInfo>synchronizedMap(new HashMap<ClassPrepareRequest, RequestInfo>());
  /**
   * Maps internal requests to our class prepare requests.
   */
  private Map<ClassPrepareRequest, ClassPrepareRequest> originalRequest = Collections.<ClassPrepareRequest, ClassPrepareRequest>synchronizedMap(new HashMap<ClassPrepareRequest, ClassPrepareRequest>());
  /**
   * Contains wildcard requests.
   */
  private Set<ClassPrepareRequest> wildcardRequest = Collections.synchronizedSet(new HashSet<ClassPrepareRequest>());

  public RebelClassPrepareManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  /**
   * Returns without registering when breakpoint handling is off, which makes every later call for
   * req a no-op.
   */
  public void createClassPrepareRequest(ClassPrepareRequest req) {
    if (!Configuration.getInstance().handleBreakpoints()) {
      return;
    }
    RequestInfo ri = new RequestInfo();
    // register
    requestInfo.put(req, ri);
  }

  /**
   * Null for anything not created by addRequest.
   */
  public EventRequest originalClassPrepareRequest(EventRequest req) {
    return originalRequest.get(req);
  }

  public boolean isWildcardRequest(EventRequest req) {
    return wildcardRequest.contains(req);
  }

  /**
   * Unknown or already deleted requests are ignored; otherwise the internal requests are deleted
   * in the target VM and unmapped, and the wildcard mark is dropped.
   */
  private void deleteClassPrepareRequest(ClassPrepareRequest req) {
    RequestInfo ri = requestInfo.remove(req);
    if (ri == null) return;
    for (ClassPrepareRequest r : ri.ourRequests) {
      vm.underlying().eventRequestManager().deleteEventRequest(r);
      originalRequest.remove(r);
    }
    wildcardRequest.remove(req);
  }

  /**
   * Drops internal requests and keeps the rest in their order: [user A, internal X, user B]
   * becomes [A, B]. An empty input gives an empty list, and the input list is left unchanged.
   */
  public List<ClassPrepareRequest> filterOurClassPrepareRequest(List<ClassPrepareRequest> requests) {
    List<ClassPrepareRequest> result = new ArrayList<ClassPrepareRequest>();
    for (ClassPrepareRequest cpr : requests) {
      if (!originalRequest.containsKey(cpr)) {
        result.add(cpr);
      }
    }
    return result;

  }

  public void deleteEventRequest(EventRequest er) {
    if (er instanceof ClassPrepareRequest) {
      deleteClassPrepareRequest((ClassPrepareRequest) er);
    }
  }

  public void deleteEventRequests(List<? extends EventRequest> requests) {
    if (requests == null) return;
    for (EventRequest er : requests) {
      deleteEventRequest(er);
    }
  }

  public void addClassExclusionFilter(ClassPrepareRequest req, String classPattern) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addClassExclusionFilter(classPattern);
    }
  }

  public void addClassFilter(ClassPrepareRequest req, ReferenceType rt) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addClassFilter(rt);
    }
  }

  public void addClassFilter(ClassPrepareRequest req, String classPattern) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      // A pattern such as "*.Foo" or "com.foo.*" is only recorded and pushed to existing internal
      // requests, and req is marked as a wildcard request. Any other pattern, for example
      // "com.foo.Bar", gets a new internal request with the pattern "com.foo.Bar$$M$*".
      if (classPattern.startsWith("*") || classPattern.endsWith("*")) {
        ri.addClassFilter(classPattern);
        wildcardRequest.add(req);
      } else {
        // non-wildcard class pattern:
        // we add a wildcard request to not miss any versioned classes
        addRequest(ri, req, classPattern + RebelConventions.VERSIONED_NAME_INSERT + "*");
      }
    }
  }

  /**
   * Creates one internal request, gives it every filter recorded so far plus the versioned
   * pattern, and maps it back to req.
   */
  private void addRequest(RequestInfo ri, ClassPrepareRequest req, String classPattern) {
    ClassPrepareRequest newReq = vm.underlying().eventRequestManager().createClassPrepareRequest();
    ri.addRequest(newReq);
    originalRequest.put(newReq, req);

    newReq.addClassFilter(classPattern);

    // From here on, setEnabled on ri also reaches the internal requests.
    ri.mayEnable();
    if (log.isEnabled()) log.log("submit additional request for " + classPattern);
  }

  public void addSourceNameFilter(ClassPrepareRequest req, String sourceNamePattern) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addSourceNameFilter(sourceNamePattern);
    }
  }

  public void disable(ClassPrepareRequest req) {
    setEnabled(req, false);
  }

  public void enable(ClassPrepareRequest req) {
    setEnabled(req, true);
  }

  public void setEnabled(ClassPrepareRequest req, boolean val) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setEnabled(val);
    }
  }

  public void setSuspendPolicy(ClassPrepareRequest req, int policy) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setSuspendPolicy(policy);
    }
  }

  private RequestInfo getRequestInfo(ClassPrepareRequest req) {
    return requestInfo.get(req);
  }

  /**
   * Records the user's filters and settings for one class-prepare request, so that each internal
   * request made later starts with the same state.
   */
  static class RequestInfo {
    List<String> classExclusionFilters = new ArrayList<String>(1);
    List<String> classFilters = new ArrayList<String>(1);
    List<ReferenceType> classTypeFilters = new ArrayList<ReferenceType>(1);
    List<String> sourceNamePatternFilters = new ArrayList<String>(1);
    boolean enabled = false;
    /**
     * Stays false until the manager's addRequest has created an internal request; until then
     * setEnabled only stores the flag.
     */
    boolean mayEnable = false;
    int suspendPolicy;
    List<ClassPrepareRequest> ourRequests = new ArrayList<ClassPrepareRequest>(1);

    public void addClassExclusionFilter(String classPattern) {
      classExclusionFilters.add(classPattern);
      for (ClassPrepareRequest req : ourRequests) {
        req.addClassExclusionFilter(classPattern);
      }
    }

    public void addClassFilter(String classPattern) {
      classFilters.add(classPattern);
      for (ClassPrepareRequest req : ourRequests) {
        req.addClassFilter(classPattern);
      }
    }

    public void addClassFilter(ReferenceType rt) {
      classTypeFilters.add(rt);
      for (ClassPrepareRequest req : ourRequests) {
        req.addClassFilter(rt);
      }
    }

    public void addSourceNameFilter(String sourceNamePattern) {
      sourceNamePatternFilters.add(sourceNamePattern);
      for (ClassPrepareRequest req : ourRequests) {
        req.addSourceNameFilter(sourceNamePattern);
      }
    }

    public void setEnabled(boolean val) {
      enabled = val;
      if (!mayEnable)
        // not enabled
        return;
      for (ClassPrepareRequest req : ourRequests) {
        req.setEnabled(val);
      }
    }

    public void setSuspendPolicy(int policy) {
      suspendPolicy = policy;
      for (ClassPrepareRequest req : ourRequests) {
        req.setSuspendPolicy(policy);
      }
    }

    /**
     * Copies every stored filter of each kind, then the suspend policy, and sets the enabled state
     * last, because JDI refuses new filters on an enabled request.
     */
    public void addRequest(ClassPrepareRequest req) {
      ourRequests.add(req);

      for (String s : classExclusionFilters)
        req.addClassExclusionFilter(s);

      for (String s : classFilters)
        req.addClassFilter(s);

      for (ReferenceType rt : classTypeFilters)
        req.addClassFilter(rt);
      
      for (String s : sourceNamePatternFilters)
        req.addSourceNameFilter(s);

      req.setSuspendPolicy(suspendPolicy);
      req.setEnabled(enabled);
    }

    void mayEnable() {
      mayEnable = true;
    }
  }
}
