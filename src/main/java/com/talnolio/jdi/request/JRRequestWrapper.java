/*
 * Turns raw JDI event requests and the event request manager into Jr* wrappers bound to a
 * JRVirtualMachine, and gets the raw JDI request back from such a wrapper. Each typed wrap
 * overload builds the matching Jr* class and passes it through wrapProxy, so callers receive
 * whatever JRWrapperProxy.p returns rather than the bare wrapper. The generic wrap(vm,
 * EventRequest) and wrap(vm, WatchpointRequest) check the runtime type and forward to those typed
 * overloads. The list helpers apply the typed overloads element by element. The unwrap methods run
 * the reverse path: first unwrapProxy, then underlying() when the object is a JREventRequest.
 * Every wrap method maps null input to null instead of throwing.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.request.AccessWatchpointRequest;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.ClassUnloadRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.ModificationWatchpointRequest;
import com.sun.jdi.request.MonitorContendedEnterRequest;
import com.sun.jdi.request.MonitorContendedEnteredRequest;
import com.sun.jdi.request.MonitorWaitRequest;
import com.sun.jdi.request.MonitorWaitedRequest;
import com.sun.jdi.request.StepRequest;
import com.sun.jdi.request.ThreadDeathRequest;
import com.sun.jdi.request.ThreadStartRequest;
import com.sun.jdi.request.VMDeathRequest;
import com.sun.jdi.request.WatchpointRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapperProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides methods for obtaining Jr* wrappers of EventRequests and underlying EventRequests of Jr* wrappers.
 */
public class JRRequestWrapper {

  /**
   * Get proxy for the given Object.
   */
  private static final <T> T wrapProxy(T t) {
    // Every wrapped object this class hands out goes through here, so a change to what this
    // returns changes the result of every wrap overload.
    return JRWrapperProxy.p(t);
  }

  /**
   * Get original Object of proxy for the given Object.
   */
  @SuppressWarnings("unchecked")
  private static final <T> T unwrapProxy(T t) {
    // Both unwrap methods call this first, so their JREventRequest check sees the result of
    // JRWrapperProxy.up rather than the object the caller passed.
    return JRWrapperProxy.up(t);
  }

  /**
   * Wraps the manager in a JREventRequestManager tied to vm; a null manager yields null, so
   * callers must check the result before use.
   */
  public static EventRequestManager wrap(JRVirtualMachine vm, EventRequestManager manager) {
    if (manager == null) {
      return null;
    }
    return wrapProxy(new JREventRequestManager(vm, manager));
  }

  /**
   * Dispatches on the runtime interface of request. Each cast makes Java pick the type-specific
   * static overload at compile time; without it the call would resolve back to this method and
   * recurse without end. The chain stops at the first match, so a request implementing two of
   * these interfaces is wrapped as whichever is tested first. A request implementing none of them
   * ends in IllegalArgumentException. Access and modification watchpoints are not tested here
   * directly.
   */
  @SuppressWarnings("unchecked")
  public static EventRequest wrap(JRVirtualMachine vm, EventRequest request) {
    if (request == null) {
      return null;
    }
    if (request instanceof BreakpointRequest) {
      return wrap(vm, (BreakpointRequest)request);
    } else if (request instanceof ClassPrepareRequest) {
      return wrap(vm, (ClassPrepareRequest)request);
    } else if (request instanceof ClassUnloadRequest) {
      return wrap(vm, (ClassUnloadRequest)request);
    } else if (request instanceof ExceptionRequest) {
      return wrap(vm, (ExceptionRequest)request);
    } else if (request instanceof MethodEntryRequest) {
      return wrap(vm, (MethodEntryRequest)request);
    } else if (request instanceof MethodExitRequest) {
      return wrap(vm, (MethodExitRequest)request);
    } else if (request instanceof MonitorContendedEnteredRequest) {
      return wrap(vm, (MonitorContendedEnteredRequest)request);
    } else if (request instanceof MonitorContendedEnterRequest) {
      return wrap(vm, (MonitorContendedEnterRequest)request);
    } else if (request instanceof MonitorWaitedRequest) {
      return wrap(vm, (MonitorWaitedRequest)request);
    } else if (request instanceof MonitorWaitRequest) {
      return wrap(vm, (MonitorWaitRequest)request);
    } else if (request instanceof StepRequest) {
      return wrap(vm, (StepRequest)request);
    } else if (request instanceof ThreadDeathRequest) {
      return wrap(vm, (ThreadDeathRequest)request);
    } else if (request instanceof ThreadStartRequest) {
      return wrap(vm, (ThreadStartRequest)request);
    } else if (request instanceof VMDeathRequest) {
      return wrap(vm, (VMDeathRequest)request);
    } else if (request instanceof WatchpointRequest) {
      // Access and modification watchpoints both extend WatchpointRequest and arrive here; the
      // watchpoint overload then picks the concrete wrapper.
      return wrap(vm, (WatchpointRequest)request);
    }
    // Only reached when no branch matched, since null returned early; the message embeds the
    // request's toString so the unmatched request can be identified.
    throw new IllegalArgumentException("unknown request type: " + request);
  }

  /**
   * Typed overloads like this one check only for null and then construct a new Jr* instance around
   * the given request, bound to vm, before handing it to wrapProxy.
   */
  public static AccessWatchpointRequest wrap(JRVirtualMachine vm, AccessWatchpointRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRAccessWatchpointRequest(vm, request));
  }

  public static BreakpointRequest wrap(JRVirtualMachine vm, BreakpointRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRBreakpointRequest(vm, request));
  }

  public static ClassPrepareRequest wrap(JRVirtualMachine vm, ClassPrepareRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRClassPrepareRequest(vm, request));
  }

  public static ClassUnloadRequest wrap(JRVirtualMachine vm, ClassUnloadRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRClassUnloadRequest(vm, request));
  }

  public static ExceptionRequest wrap(JRVirtualMachine vm, ExceptionRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRExceptionRequest(vm, request));
  }

  public static MethodEntryRequest wrap(JRVirtualMachine vm, MethodEntryRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRMethodEntryRequest(vm, request));
  }

  public static MethodExitRequest wrap(JRVirtualMachine vm, MethodExitRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRMethodExitRequest(vm, request));
  }

  public static ModificationWatchpointRequest wrap(JRVirtualMachine vm, ModificationWatchpointRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRModificationWatchpointRequest(vm, request));
  }

  public static MonitorContendedEnteredRequest wrap(JRVirtualMachine vm, MonitorContendedEnteredRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRMonitorContendedEnteredRequest(vm, request));
  }

  public static MonitorContendedEnterRequest wrap(JRVirtualMachine vm, MonitorContendedEnterRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRMonitorContendedEnterRequest(vm, request));
  }

  public static MonitorWaitedRequest wrap(JRVirtualMachine vm, MonitorWaitedRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRMonitorWaitedRequest(vm, request));
  }

  public static MonitorWaitRequest wrap(JRVirtualMachine vm, MonitorWaitRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRMonitorWaitRequest(vm, request));
  }

  /**
   * The resulting JRStepRequest sends enable and setEnabled(true) through the virtual machine's
   * step manager, so wrapping a step request changes how enabling it behaves.
   */
  public static StepRequest wrap(JRVirtualMachine vm, StepRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRStepRequest(vm, request));
  }

  public static ThreadDeathRequest wrap(JRVirtualMachine vm, ThreadDeathRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRThreadDeathRequest(vm, request));
  }

  public static ThreadStartRequest wrap(JRVirtualMachine vm, ThreadStartRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRThreadStartRequest(vm, request));
  }

  public static VMDeathRequest wrap(JRVirtualMachine vm, VMDeathRequest request) {
    if (request == null) {
      return null;
    }
    return wrapProxy(new JRVMDeathRequest(vm, request));
  }

  /**
   * Splits watchpoints into their two concrete kinds. A WatchpointRequest that is neither ends in
   * IllegalArgumentException. It is reached both directly and from the generic EventRequest
   * overload.
   */
  public static WatchpointRequest wrap(JRVirtualMachine vm, WatchpointRequest request) {
    if (request == null) {
      return null;
    }
    if (request instanceof AccessWatchpointRequest) {
      return wrap(vm, (AccessWatchpointRequest)request);
    } else if (request instanceof ModificationWatchpointRequest) {
      return wrap(vm, (ModificationWatchpointRequest)request);
    }
    throw new IllegalArgumentException("unknown watchpoint request type: " + request);
  }

  /**
   * List helpers like this one return a new ArrayList in input order and leave the input list
   * unmodified. Null input yields null and an empty list yields an empty list. A null element
   * becomes a null entry, because the typed wrap maps null to null.
   */
  public static List<AccessWatchpointRequest> wrapAccessWatchpointRequests(JRVirtualMachine vm, List<AccessWatchpointRequest> list) {
    if (list == null) {
      return null;
    }
    
    // The capacity is set to list.size() because exactly one entry is added per input element:
    // three requests in gives capacity 3 and three wrappers out.
    List<AccessWatchpointRequest> result = new ArrayList<AccessWatchpointRequest>(list.size());
    for (AccessWatchpointRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  public static List<BreakpointRequest> wrapBreakpointRequests(JRVirtualMachine vm, List<BreakpointRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<BreakpointRequest> result = new ArrayList<BreakpointRequest>(list.size());
    for (BreakpointRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  public static List<ClassPrepareRequest> wrapClassPrepareRequests(JRVirtualMachine vm, List<ClassPrepareRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<ClassPrepareRequest> result = new ArrayList<ClassPrepareRequest>(list.size());
    for (ClassPrepareRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  public static List<ClassUnloadRequest> wrapClassUnloadRequests(JRVirtualMachine vm, List<ClassUnloadRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<ClassUnloadRequest> result = new ArrayList<ClassUnloadRequest>(list.size());
    for (ClassUnloadRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  public static List<ExceptionRequest> wrapExceptionRequests(JRVirtualMachine vm, List<ExceptionRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<ExceptionRequest> result = new ArrayList<ExceptionRequest>(list.size());
    for (ExceptionRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  public static List<MethodEntryRequest> wrapMethodEntryRequests(JRVirtualMachine vm, List<MethodEntryRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<MethodEntryRequest> result = new ArrayList<MethodEntryRequest>(list.size());
    for (MethodEntryRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  public static List<MethodExitRequest> wrapMethodExitRequests(JRVirtualMachine vm, List<MethodExitRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<MethodExitRequest> result = new ArrayList<MethodExitRequest>(list.size());
    for (MethodExitRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  public static List<ModificationWatchpointRequest> wrapModificationWatchpointRequests(JRVirtualMachine vm, List<ModificationWatchpointRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<ModificationWatchpointRequest> result = new ArrayList<ModificationWatchpointRequest>(list.size());
    for (ModificationWatchpointRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  public static List<MonitorContendedEnteredRequest> wrapMonitorContendedEnteredRequests(JRVirtualMachine vm, List<MonitorContendedEnteredRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<MonitorContendedEnteredRequest> result = new ArrayList<MonitorContendedEnteredRequest>(list.size());
    for (MonitorContendedEnteredRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  public static List<MonitorContendedEnterRequest> wrapMonitorContendedEnterRequests(JRVirtualMachine vm, List<MonitorContendedEnterRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<MonitorContendedEnterRequest> result = new ArrayList<MonitorContendedEnterRequest>(list.size());
    for (MonitorContendedEnterRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  public static List<MonitorWaitedRequest> wrapMonitorWaitedRequests(JRVirtualMachine vm, List<MonitorWaitedRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<MonitorWaitedRequest> result = new ArrayList<MonitorWaitedRequest>(list.size());
    for (MonitorWaitedRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  public static List<MonitorWaitRequest> wrapMonitorWaitRequests(JRVirtualMachine vm, List<MonitorWaitRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<MonitorWaitRequest> result = new ArrayList<MonitorWaitRequest>(list.size());
    for (MonitorWaitRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  /**
   * Each element becomes a JRStepRequest, so enabling one taken from the returned list still needs
   * the step manager's approval.
   */
  public static List<StepRequest> wrapStepRequests(JRVirtualMachine vm, List<StepRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<StepRequest> result = new ArrayList<StepRequest>(list.size());
    for (StepRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  public static List<ThreadDeathRequest> wrapThreadDeathRequests(JRVirtualMachine vm, List<ThreadDeathRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<ThreadDeathRequest> result = new ArrayList<ThreadDeathRequest>(list.size());
    for (ThreadDeathRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  public static List<ThreadStartRequest> wrapThreadStartRequests(JRVirtualMachine vm, List<ThreadStartRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<ThreadStartRequest> result = new ArrayList<ThreadStartRequest>(list.size());
    for (ThreadStartRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  public static List<VMDeathRequest> wrapVMDeathRequests(JRVirtualMachine vm, List<VMDeathRequest> list) {
    if (list == null) {
      return null;
    }
    
    List<VMDeathRequest> result = new ArrayList<VMDeathRequest>(list.size());
    for (VMDeathRequest item : list) {
      result.add(wrap(vm, item));
    }
    return result;
  }

  /**
   * Returns the raw JDI request behind a wrapper by removing the proxy layer first and then
   * calling underlying(). Anything that is not a JREventRequest after the proxy step, such as a
   * request that was never wrapped, comes back unchanged. This lets callers pass a mix of wrapped
   * and raw requests.
   */
  public static EventRequest unwrap(EventRequest request) {
    request = unwrapProxy(request);
    if (request instanceof JREventRequest) {
      return ((JREventRequest)request).underlying();
    }
    return request;
  }
  
  /**
   * Object-typed variant for callers without a static EventRequest type. Values that are not
   * JREventRequest after proxy unwrapping are returned as they are.
   */
  public static Object unwrap(Object request) {
    request = unwrapProxy(request);
    if (request instanceof JREventRequest) {
      return unwrap((JREventRequest)request);
    }
    return request;
  }

  /**
   * Builds a new list of raw requests in input order, unwrapping each element as
   * unwrap(EventRequest) does; null input gives null.
   */
  public static List<? extends EventRequest> unwrapEventRequests(List<? extends EventRequest> list) {
    if (list == null) {
      return null;
    }
    
    // The list is built as List<EventRequest> so it can hold whatever unwrap returns, and is then
    // exposed under the wildcard return type.
    List<EventRequest> result = new ArrayList<EventRequest>(list.size());
    for (EventRequest item : list) {
      result.add(unwrap(item));
    }
    return result;
  }
}
