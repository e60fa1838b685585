/*
 * Presents a JDI EventRequestManager that forwards each interface method to an underlying manager.
 * Argument mirrors are unwrapped before the call, and returned requests are wrapped through
 * JRRequestWrapper, so callers only handle wrapped objects. Each method catches any Throwable and
 * hands it, with some of the call's arguments, to ExceptionFilter.processException, returning that
 * helper's result where a value is expected. Creating breakpoint, class-prepare, method-entry and
 * method-exit requests also registers the raw request with the matching internal manager of the
 * owning JRVirtualMachine. Deletion asks the breakpoint, class-prepare, step and method-breakpoint
 * managers to drop the raw request too, so they track the same requests the underlying manager
 * holds.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.Field;
import com.sun.jdi.InternalException;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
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
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;

import java.util.List;

public class JREventRequestManager extends JRMirror implements EventRequestManager {

	/**
	 * The underlying manager is stored through JRMirror, and underlying() later casts it back.
	 */
	public JREventRequestManager(JRVirtualMachine virtualMachine, EventRequestManager underlying) {
		super(virtualMachine, underlying);
	}
	
	@Override
	public EventRequestManager underlying() {
		// The cast relies on the constructor, which only accepts an EventRequestManager.
		return (EventRequestManager)super.underlying();
	}
	
	/*
	 * Boilerplate methods
	 */
	
	public List<AccessWatchpointRequest> accessWatchpointRequests() {
		try {
			// This is a pass-through query: the raw list is converted by the matching
			// JRRequestWrapper helper with no filtering, as in every query below except
			// breakpoints and class-prepare.
			return JRRequestWrapper.wrapAccessWatchpointRequests(jrVirtualMachine(), underlying().accessWatchpointRequests());
		} catch (Throwable thr) {
			// Whatever processException returns, or throws, is what the caller gets in place of
			// the list.
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public List<BreakpointRequest> breakpointRequests() {
		try {
			List<BreakpointRequest> requests = underlying().breakpointRequests();
			// Before wrapping, the raw list goes through the event manager's
			// filterOurBreakpointRequest, and only its result reaches the caller.
			requests = jrVirtualMachine().eventManager().filterOurBreakpointRequest(requests);
			return JRRequestWrapper.wrapBreakpointRequests(jrVirtualMachine(), requests);
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public List<ClassPrepareRequest> classPrepareRequests() {
		try {
			List<ClassPrepareRequest> requests = underlying().classPrepareRequests();
			// Same shape as breakpointRequests, but the filtering step is done by the
			// class-prepare manager.
			requests = jrVirtualMachine().classPrepareManager().filterOurClassPrepareRequest(requests);
			return JRRequestWrapper.wrapClassPrepareRequests(jrVirtualMachine(), requests);
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public List<ClassUnloadRequest> classUnloadRequests() {
		try {
			return JRRequestWrapper.wrapClassUnloadRequests(jrVirtualMachine(), underlying().classUnloadRequests());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public AccessWatchpointRequest createAccessWatchpointRequest(Field field) {
		try {
			// The field is unwrapped before the call and the raw request is wrapped on return; no
			// internal manager records watchpoint requests.
			return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createAccessWatchpointRequest(JRWrapper.unwrap(field)));
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr, field);
		}
	}
	
	public BreakpointRequest createBreakpointRequest(Location location) {
		try {
			// The parameter is overwritten here, so if a later step throws, the exception handler
			// receives the unwrapped location rather than the caller's object.
			location = JRWrapper.unwrap(location);
			// Create real (underlying) breakpoint request
			BreakpointRequest req = underlying().createBreakpointRequest(location);
			// The breakpoint manager records the raw request, which is also what
			// deleteEventRequest hands it after unwrapping; if this registration throws, the
			// caller gets processException's result instead of a wrapper.
			jrVirtualMachine().breakpointManager().createBreakpointRequest(req);
			// Now return wrapped breakpoint request to user.
			return JRRequestWrapper.wrap(jrVirtualMachine(), req);
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr, location);
		}
	}
	
	public ClassPrepareRequest createClassPrepareRequest() {
		try {
			ClassPrepareRequest req = underlying().createClassPrepareRequest();
			// The same create, register, then wrap order as breakpoints, using the class-prepare
			// manager.
			jrVirtualMachine().classPrepareManager().createClassPrepareRequest(req);
			return JRRequestWrapper.wrap(jrVirtualMachine(), req);
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public ClassUnloadRequest createClassUnloadRequest() {
		try {
			return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createClassUnloadRequest());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public ExceptionRequest createExceptionRequest(ReferenceType rt, boolean notifyCaught, boolean notifyUncaught) {
		try {
			return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createExceptionRequest(JRWrapper.unwrap(rt), notifyCaught, notifyUncaught));
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr, rt, notifyCaught, notifyUncaught);
		}
	}
	
	public MethodEntryRequest createMethodEntryRequest() {
		try {
			MethodEntryRequest req = underlying().createMethodEntryRequest();
			// JRMethodEntryRequest later sends its filters and enable state to this same manager,
			// keyed by the raw request registered here.
			jrVirtualMachine().methodBreakpointManager().createMethodEntryRequest(req);
			return JRRequestWrapper.wrap(jrVirtualMachine(), req);
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public MethodExitRequest createMethodExitRequest() {
		try {
			MethodExitRequest req = underlying().createMethodExitRequest();
			// Method-exit requests are registered with the same method-breakpoint manager as entry
			// requests.
			jrVirtualMachine().methodBreakpointManager().createMethodExitRequest(req);
			return JRRequestWrapper.wrap(jrVirtualMachine(), req);
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public ModificationWatchpointRequest createModificationWatchpointRequest(Field field) {
		try {
			return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createModificationWatchpointRequest(JRWrapper.unwrap(field)));
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr, field);
		}
	}
	
	public MonitorContendedEnterRequest createMonitorContendedEnterRequest() {
		try {
			return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createMonitorContendedEnterRequest());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public MonitorContendedEnteredRequest createMonitorContendedEnteredRequest() {
		try {
			return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createMonitorContendedEnteredRequest());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public MonitorWaitRequest createMonitorWaitRequest() {
		try {
			return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createMonitorWaitRequest());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public MonitorWaitedRequest createMonitorWaitedRequest() {
		try {
			return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createMonitorWaitedRequest());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public StepRequest createStepRequest(ThreadReference tr, int size, int depth) {
		try {
			// Only the thread needs unwrapping; size and depth are plain ints passed through
			// unchanged.
			return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createStepRequest(JRWrapper.unwrap(tr), size, depth));
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr, size, depth);
		}
	}
	
	public ThreadDeathRequest createThreadDeathRequest() {
		try {
			return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createThreadDeathRequest());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public ThreadStartRequest createThreadStartRequest() {
		try {
			return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createThreadStartRequest());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public VMDeathRequest createVMDeathRequest() {
		try {
			return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createVMDeathRequest());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public void deleteAllBreakpoints() {
		try {
			// The underlying deletion runs first; if it throws, neither internal manager below is
			// cleared.
			underlying().deleteAllBreakpoints();
			jrVirtualMachine().breakpointManager().deleteAll();
			// The method-breakpoint manager is informed through allBreakpointsDeleted rather than
			// deleteAll.
			jrVirtualMachine().methodBreakpointManager().allBreakpointsDeleted();
		} catch (Throwable thr) {
			ExceptionFilter.processException(this, thr);
		}
	}
	
	public void deleteEventRequest(EventRequest er) {
		try {
			// Deletion works on the raw request so it matches the object the underlying and
			// internal managers were given at creation.
			EventRequest req = JRRequestWrapper.unwrap(er);
			try {
				// Only InternalException is swallowed here, so the internal managers still drop
				// the request; any other failure skips them and goes to the outer handler.
				underlying().deleteEventRequest(req);
			} catch (InternalException ie) {
				// ignored
			}
			
			// let the internal managers drop the request as well
			jrVirtualMachine().breakpointManager().deleteEventRequest(req);
			// Every manager is asked, whatever the request's kind, so each one also receives
			// requests it never registered.
			jrVirtualMachine().classPrepareManager().deleteEventRequest(req);
			jrVirtualMachine().stepManager().deleteEventRequest(req);
			jrVirtualMachine().methodBreakpointManager().deleteEventRequest(req);
		} catch (Throwable thr) {
			// The handler's return value is discarded because this method returns nothing.
			ExceptionFilter.processException(this, thr, er);
		}
	}
	
	public void deleteEventRequests(List<? extends EventRequest> requests) {
		try {
			// This unwrapped list is what the four internal managers receive below.
			List<? extends EventRequest> list = JRRequestWrapper.unwrapEventRequests(requests);
			// Unlike single deletion, there is no InternalException catch, so any failure here
			// skips all four internal managers.
			underlying().deleteEventRequests(JRRequestWrapper.unwrapEventRequests(requests));
			// See above
			jrVirtualMachine().breakpointManager().deleteEventRequests(list);
			jrVirtualMachine().classPrepareManager().deleteEventRequests(list);
			jrVirtualMachine().stepManager().deleteEventRequests(list);
			jrVirtualMachine().methodBreakpointManager().deleteEventRequests(list);
		} catch (Throwable thr) {
			ExceptionFilter.processException(this, thr, requests);
		}
	}
	
	public List<ExceptionRequest> exceptionRequests() {
		try {
			return JRRequestWrapper.wrapExceptionRequests(jrVirtualMachine(), underlying().exceptionRequests());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public List<MethodEntryRequest> methodEntryRequests() {
		try {
			return JRRequestWrapper.wrapMethodEntryRequests(jrVirtualMachine(), underlying().methodEntryRequests());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public List<MethodExitRequest> methodExitRequests() {
		try {
			return JRRequestWrapper.wrapMethodExitRequests(jrVirtualMachine(), underlying().methodExitRequests());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public List<ModificationWatchpointRequest> modificationWatchpointRequests() {
		try {
			return JRRequestWrapper.wrapModificationWatchpointRequests(jrVirtualMachine(), underlying().modificationWatchpointRequests());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public List<MonitorContendedEnterRequest> monitorContendedEnterRequests() {
		try {
			return JRRequestWrapper.wrapMonitorContendedEnterRequests(jrVirtualMachine(), underlying().monitorContendedEnterRequests());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public List<MonitorContendedEnteredRequest> monitorContendedEnteredRequests() {
		try {
			return JRRequestWrapper.wrapMonitorContendedEnteredRequests(jrVirtualMachine(), underlying().monitorContendedEnteredRequests());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public List<MonitorWaitRequest> monitorWaitRequests() {
		try {
			return JRRequestWrapper.wrapMonitorWaitRequests(jrVirtualMachine(), underlying().monitorWaitRequests());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public List<MonitorWaitedRequest> monitorWaitedRequests() {
		try {
			return JRRequestWrapper.wrapMonitorWaitedRequests(jrVirtualMachine(), underlying().monitorWaitedRequests());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public List<StepRequest> stepRequests() {
		try {
			return JRRequestWrapper.wrapStepRequests(jrVirtualMachine(), underlying().stepRequests());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public List<ThreadDeathRequest> threadDeathRequests() {
		try {
			return JRRequestWrapper.wrapThreadDeathRequests(jrVirtualMachine(), underlying().threadDeathRequests());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public List<ThreadStartRequest> threadStartRequests() {
		try {
			return JRRequestWrapper.wrapThreadStartRequests(jrVirtualMachine(), underlying().threadStartRequests());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}
	
	public List<VMDeathRequest> vmDeathRequests() {
		try {
			// It converts the underlying manager's VM-death list with the same wrap-or-handle
			// pattern as the other queries.
			return JRRequestWrapper.wrapVMDeathRequests(jrVirtualMachine(), underlying().vmDeathRequests());
		} catch (Throwable thr) {
			return ExceptionFilter.processException(this, thr);
		}
	}

}
