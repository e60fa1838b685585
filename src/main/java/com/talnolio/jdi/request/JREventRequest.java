/*
 * Wraps a JDI EventRequest, forwarding each call to the underlying request and handing any
 * Throwable to ExceptionFilter.processException along with the call's arguments; for methods that
 * return a value, what processException returns is the result. The count-filter and suspend-policy
 * setters append to a text description, and enable, disable and setEnabled log that description
 * with the request's hash code.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.util.log.Logger;

public class JREventRequest
	extends JRMirror
		implements EventRequest {

	protected final static Logger log = Logger.getLogger("jreventrequest");
	/**
	 * Starts with the runtime class's simple name, added by the constructor, and only grows as
	 * setters append to it, e.g. "JREventRequest CountFilter=3 SuspendPolicy=1".
	 */
	protected final StringBuilder desc = new StringBuilder(128); 

	
	  public JREventRequest(JRVirtualMachine virtualMachine, EventRequest underlying) {
		    super(virtualMachine, underlying);
		    initPropertiesInternally(underlying);

		    desc.append(getClass().getSimpleName());
	  }
	  
	private void initPropertiesInternally(EventRequest underlying) {
		// writes a dummy property so the underlying request's property storage is touched once up front
		underlying.putProperty("$nonexistent-key$",null);
	}

	@Override
	public EventRequest underlying() {
	    return (EventRequest) super.underlying();
	  }

	public void appendDescription(String description) {
		desc.append(description);
	}
	
		public void addCountFilter(int count) {
			// Appended before forwarding, so the description records the count even when the
			// underlying call throws.
			desc.append(" CountFilter=").append(count);
			try {
				underlying().addCountFilter(count);
			} catch (Throwable thr) {ExceptionFilter.processException(this, thr, count);}
		}

		public void disable() {
			// hashCode comes from the underlying request, so log lines from different wrappers of
			// the same request share an identifier.
			log.log("disable() request " + hashCode() + ": " + desc.toString());
			try {
				underlying().disable();
			} catch (Throwable thr) {ExceptionFilter.processException(this, thr);}
		}

		public void enable() {
			log.log("enable() request " + hashCode() + ": " + desc.toString());
			try {
				underlying().enable();
			} catch (Throwable thr) {ExceptionFilter.processException(this, thr);}
		}

		public Object getProperty(Object key) {
			try {
				return underlying().getProperty(key);
			} catch (Throwable thr) {return ExceptionFilter.processException(this, thr, key);}
		}

		public boolean isEnabled() {
			try {
				return underlying().isEnabled();
			} catch (Throwable thr) {return(Boolean) ExceptionFilter.processException(this, thr);}
		}

		public void putProperty(Object key, Object value) {
			try {
				underlying().putProperty(key, value);
			} catch (Throwable thr) {ExceptionFilter.processException(this, thr, key, value);}
		}

		public void setEnabled(boolean val) {
			log.log("setEnabled(" + val + ") request " + hashCode() + ": " + desc.toString());
			try {
				underlying().setEnabled(val);
			} catch (Throwable thr) {ExceptionFilter.processException(this, thr, val);}
		}

		public void setSuspendPolicy(int policy) {
			desc.append(" SuspendPolicy=").append(policy);
			try {
				underlying().setSuspendPolicy(policy);
			} catch (Throwable thr) {ExceptionFilter.processException(this, thr, policy);}
		}

		public int suspendPolicy() {
			try {
				// As in isEnabled, the fallback is processException's result cast to Integer.
				return underlying().suspendPolicy();
			} catch (Throwable thr) {return (Integer) ExceptionFilter.processException(this, thr);}
		}

		// equality and hash follow the underlying request
		public int hashCode() {
			return underlying().hashCode();
		}
		
		public boolean equals(Object o) {
			return underlying().equals(JRRequestWrapper.unwrap(o));
		}

}
