/*
 * Replaces debugger step requests with a chain of its own STEP_MIN step requests, so that stepping
 * through transformed classes skips injected code and ends where the client's step would end. When
 * a client step is made, or when a step event arrives, the current location is classified into a
 * StepKind. The classification uses a set of reserved line numbers, versioned class names, static
 * initializers, configured package prefixes and method names. A matching kind causes a new step
 * request from that location. Each new request keeps a link to the client's original request and a
 * property naming the step to finish with; the chain ends when neither the location nor that
 * property gives a kind.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.InvalidRequestStateException;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces step requests so that stepping passes over the code rebel injects into transformed classes.
 * Special line numbers in transformed code tell which step has to be submitted next.
 */
public class RebelStepManager {

  /**
   * Property key on our step requests. Its value is the StepKind to submit when the event location
   * itself gives no kind.
   */
  private static final String REBEL_LAST_STEP = "REBEL_LAST_STEP";
  private final JRVirtualMachine vm;
  /**
   * Maps each request we created to the client's request it stands for.
   */
  private final Map<StepRequest, StepRequest> originalRequest = Collections.synchronizedMap(new HashMap<StepRequest, StepRequest>());
  /**
   * Maps the client's request to the most recent request we created for it; each hop overwrites
   * the entry.
   */
  private final Map<StepRequest, StepRequest> ourRequest = Collections.synchronizedMap(new HashMap<StepRequest, StepRequest>());
  /**
   * Class exclusion filters recorded per client request, copied onto each replacement except for
   * out-steps.
   */
  private Map<StepRequest, RequestInfo> requestInfo = Collections.synchronizedMap(new HashMap<StepRequest, RequestInfo>());

  private static final Logger log = Logger.getLogger("step");

  public RebelStepManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  public EventRequest originalRequest(EventRequest request) {
    return originalRequest.get(request);
  }

  /**
   * STEP_INTO_SAME and STEP_OUT2 reuse the JDI depths of STEP_INTO and STEP_OUT but trigger extra
   * handling in handleStepEvent.
   */
  enum StepKind {
    STEP_INTO(StepRequest.STEP_INTO),
    STEP_INTO_SAME(StepRequest.STEP_INTO),
    STEP_OVER(StepRequest.STEP_OVER),
    STEP_OUT(StepRequest.STEP_OUT),
    STEP_OUT2(StepRequest.STEP_OUT);
    
    int depth;
    
    private StepKind(int stepDepth) {
      depth = stepDepth;
    }
    
    /**
     * Only the three JDI step depths are accepted; any other value throws
     * IllegalArgumentException.
     */
    static StepKind fromDepth(int depth) {
      switch (depth) {
      case StepRequest.STEP_INTO:
        return STEP_INTO;
      case StepRequest.STEP_OVER:
        return STEP_OVER;
      case StepRequest.STEP_OUT:
        return STEP_OUT;
      default:
        throw new IllegalArgumentException("unexpected step depth: " + depth);
      }
    }
  }

  /**
   * Handles post-step event in according to the next position in code.
   * We submit new step request to imitate correct step event
   */
  public boolean handleStepEvent(StepEvent event) {
    if (!Configuration.getInstance().handleStepping())
      return false;

    StepRequest request = (StepRequest) event.request();
    Location loc = event.location();
    String className = loc.method().declaringType().name();

    /* check if we've arrived to the known position
     * and submit new StepRequest from this location if required
     */
    StepKind stepKind = getStepKindForLocation(loc, request.depth());

    boolean lastRequest = false;
    if (stepKind == null) {
      // No kind at this location means the chain is finishing, so the stored final kind is used.
      // If none is stored either, the event is not handled here.
      stepKind = (StepKind) request.getProperty(REBEL_LAST_STEP);
      lastRequest = true;
    }

    if (stepKind != null) {
      if (log.isEnabled()) {
        log.log("submit next request " + stepKind + " from " + event.location() + " " + event.location().method());
      }
      try {
        // The request that fired is disabled before its replacement is created; if it is already
        // in an invalid state, the exception is ignored.
        request.disable();
      }
      catch (InvalidRequestStateException e) {
        // ignore
      }
      EventRequestManager emr = vm.underlying().eventRequestManager();
      StepRequest newRequest = emr.createStepRequest(event.thread(), StepRequest.STEP_MIN, stepKind.depth);
      newRequest.setSuspendPolicy(request.suspendPolicy());
      if (stepKind == StepKind.STEP_INTO_SAME) {
        // Restricts the next step-into to classes whose names start with the original class name,
        // for example the transformed versions of the same class.
        newRequest.addClassFilter(RebelConventions.originalClassName(className) + "*");
      }

      // A miss means the event came from the client's own request, which becomes the origin; a hit
      // means it came from one of our hops.
      StepRequest origin = originalRequest.remove(request);
      if (origin == null) {
        origin = (StepRequest) event.request();
      }
      else {
        // only our own requests are deleted, the client's request is kept
        emr.deleteEventRequest(request);
      }

      // after stepping out, one more step into is submitted
      if (stepKind == StepKind.STEP_OUT2) {
        // Stored on the old request so that the copy below hands it to newRequest. After stepping
        // out of a method, one last step-into follows.
        request.putProperty(REBEL_LAST_STEP, StepKind.STEP_INTO);
      }
      // we should get the last information to complete sequence
      if (!lastRequest) {
        // When the kind already came from the property, nothing is copied, so newRequest has no
        // final step; the chain stops at its event unless the location gives a kind.
        newRequest.putProperty(REBEL_LAST_STEP, request.getProperty(REBEL_LAST_STEP));
      }
      RequestInfo ri = getRequestInfo(origin);
      if (ri != null) {
        // Exclusion filters are skipped for both STEP_OUT and STEP_OUT2, since both use the
        // STEP_OUT depth.
        if (stepKind.depth != StepRequest.STEP_OUT) {
          for (final String name : ri.classExclusionFilters) {
            newRequest.addClassExclusionFilter(name);
          }
        }
      }
      originalRequest.put(newRequest, origin);
      ourRequest.put(origin, newRequest);

      newRequest.enable();
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Returns true when the client's request should stay as it is, and false when it has been
   * deleted and replaced by our own request.
   */
  public boolean handleStepRequest(StepRequest request) {
    if (!Configuration.getInstance().handleStepping())
      return true;

    // Step-out requests are never replaced when they are created.
    if (request.depth() == StepRequest.STEP_OUT)
      return true;

    ThreadReference tr = request.thread();
    Location loc;
    try {
      loc = tr.frame(0).location();
    }
    catch (IncompatibleThreadStateException e) {
      // If the thread is not suspended there is no frame to inspect, so the request is left
      // unchanged.
      return true;
    }

    int lineNumber = loc.lineNumber();
    String className = loc.method().declaringType().name();
    StepKind stepKind = getStepKindForLocation(loc, request.depth());
    if (stepKind != null) {
      if (log.isEnabled()) {
        log.log("replace original request " + stepKind + " from " + loc + " " + loc.method());
      }
      EventRequestManager emr = vm.underlying().eventRequestManager();
      // Unlike in handleStepEvent, the client's request is deleted here, so its origin can later
      // be found only through originalRequest.
      emr.deleteEventRequest(request);
      StepRequest newRequest = emr.createStepRequest(tr, StepRequest.STEP_MIN, stepKind.depth);
      newRequest.setSuspendPolicy(request.suspendPolicy());
      // 65534 is the line that getStepKindForLocation maps to STEP_INTO_SAME, so the same
      // class-name filter is added here.
      if (lineNumber == 65534) {
        newRequest.addClassFilter(RebelConventions.originalClassName(className) + "*");
      }

      StepRequest origin = request;
      // When the chain runs out of location-based kinds, it finishes with the client's own step
      // depth. For example, a client STEP_OVER stored as StepKind.STEP_OVER.
      newRequest.putProperty(REBEL_LAST_STEP, StepKind.fromDepth(origin.depth()));

      originalRequest.put(newRequest, origin);
      ourRequest.put(origin, newRequest);
      newRequest.enable();
      return false;
    }
    else {
      return true;
    }
  }

  private StepKind getStepKindForLocation(Location loc, int stepDepth) {
    int lineNumber = loc.lineNumber();
    String className = loc.method().declaringType().name();
    StepKind stepKind = null;
    // special line numbers in transformed code
    switch (lineNumber) {
      case 65531:
        stepKind = StepKind.STEP_INTO;
        break;
      case 65532:
        stepKind = StepKind.STEP_OVER;
        break;
      case 65533:
        stepKind = StepKind.STEP_OUT;
        break;
      case 65534:
        stepKind = StepKind.STEP_INTO_SAME;
        break;
      case 65535:
        stepKind = StepKind.STEP_OUT2;
        break;
    }
    if (stepKind != null) {
      return stepKind;
    }
    if ((RebelConventions.isVersionedClassName(className) || RebelConventions.isStaticIntializer(loc.method().name()))
        && lineNumber >= 50001 && lineNumber <= 50003) {
      stepKind = StepKind.STEP_INTO;
    }
    else if (Configuration.getInstance().preventSteppingToRebelCode() && (className.startsWith("com.talnolio.javarebel") || className.startsWith("com.talnolio.jrebel") || className.startsWith("org.zeroturnaround.javarebel") || className.startsWith("org.zeroturnaround.jrebel") || className.startsWith("com.talnolio.reload"))) {
      // When already stepping out, a plain STEP_OUT is used; otherwise STEP_OUT2 leaves the method
      // and then steps in once more.
      stepKind = stepDepth == StepRequest.STEP_OUT ? StepKind.STEP_OUT : StepKind.STEP_OUT2;
    }
    else if (RebelConventions.isRebelMethodName(loc.method().name())) {
        stepKind = StepKind.STEP_OUT2;
    }
    return stepKind;
  }

  private void deleteStepRequest(StepRequest sr) {
    // Finds our latest request for this client request, if any, and deletes it from the VM.
    EventRequest er = ourRequest.get(sr);
    if (er != null) {
      vm.underlying().eventRequestManager().deleteEventRequest(er);
    }
    requestInfo.remove(sr);
  }

  public void deleteEventRequest(EventRequest er) {
    if (er instanceof StepRequest) {
      deleteStepRequest((StepRequest) er);
    }
  }

  public void deleteEventRequests(List<? extends EventRequest> requests) {
    if (requests == null)
      return;
    for (EventRequest er : requests) {
      deleteEventRequest(er);
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //      FILTERING INFRASTRUCTURE
  //
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  static class RequestInfo {
    List<String> classExclusionFilters = new ArrayList<String>();

    void addClassExclusionFilter(String name) {
      classExclusionFilters.add(name);
    }
  }

  private RequestInfo getRequestInfo(StepRequest req) {
    return requestInfo.get(req);
  }

  /**
   * Creates the record on first use, so exclusion filters can be stored before any replacement
   * request exists.
   */
  private RequestInfo getOrCreateRequestInfo(StepRequest req) {
    RequestInfo ri = requestInfo.get(req);
    if (ri == null) {
      ri = new RequestInfo();
      requestInfo.put(req, ri);
    }
    return ri;
  }

  /**
   * The filter is only recorded; it is applied to the replacement requests that handleStepEvent
   * creates.
   */
  public void addClassExclusionFilter(StepRequest req, String name) {
    RequestInfo ri = getOrCreateRequestInfo(req);
    if (ri != null)
      ri.addClassExclusionFilter(name);
  }
}
