/*
 * Wraps a JDI thread. When hideRebelStackFrames is configured and isRebelPresent reports true,
 * stack frames pass through StackFrameUtil.filter, and frame indexes and counts refer to the
 * filtered stack. The filtered list is cached in cachedFrames and dropped by
 * threadStateMayHaveChanged. The virtual machine wrapper calls that method as a registered
 * listener, and each stack-altering call here invokes it first. With filtering off, calls go to
 * the wrapped thread and results are wrapped through JRWrapper.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.StopWatch;
import com.talnolio.jdi.util.StopWatchImpl;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class JRThreadReference extends JRObjectReference implements ThreadReference, JRThreadStateListener {

  private static final Logger log = Logger.getLogger("tr");
  
  /**
   * Holds the filtered frames from the last framesInternal call, or null when nothing is cached.
   * It is volatile so that a clear from the listener is seen by the next reader on another thread.
   */
  private volatile List<StackFrame> cachedFrames;
  
  public JRThreadReference(JRVirtualMachine virtualMachine, ThreadReference underlying) {
    super(virtualMachine, underlying);
    // Registration lets the virtual machine wrapper clear this thread's frame cache whenever
    // thread states may change.
    virtualMachine.registerThreadStateListener(this);
  }

  @Override
  public void threadStateMayHaveChanged() {
    cachedFrames = null;
  }
  
  @Override
  public ThreadReference underlying() {
    return (ThreadReference) super.underlying();
  }
  
  @Override
  public ObjectReference currentContendedMonitor() throws IncompatibleThreadStateException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().currentContendedMonitor());
  }

  @Override
  public void forceEarlyReturn(Value value) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException {
    threadStateMayHaveChanged();
    underlying().forceEarlyReturn(JRWrapper.unwrap(value));
  }

  @Override
  public StackFrame frame(int index) throws IncompatibleThreadStateException {
    StopWatch sw = StopWatchImpl.create("JRThreadReference#frame");
    try {
      // With filtering, the index counts only frames kept by the filter, and frames(index, 1)
      // throws IndexOutOfBoundsException past the end. If showUnfilteredFrames is set, that call
      // reads the raw stack instead.
      if (Configuration.getInstance().hideRebelStackFrames() && jrVirtualMachine().isRebelPresent()) {
        return frames(index, 1).get(0);
      } else {
        return JRWrapper.wrap(jrVirtualMachine(), underlying().frame(index), index);
      }
    } finally {
      sw.stop();
    }
  }

  @Override
  public int frameCount() throws IncompatibleThreadStateException {
    StopWatch sw = StopWatchImpl.create("JRThreadReference#frameCount");
    try {
      // If framesInternal fails with InternalError, frameCountInternal returns null and the count
      // falls back to the unfiltered underlying count.
      if (shouldFilterFrameCount()) {
        List<StackFrame> unwrappedStackFrames = frameCountInternal();
        if (unwrappedStackFrames != null) {
          return unwrappedStackFrames.size();
        }
      }
      return underlying().frameCount();
    } finally {
      sw.stop();
    }
  }

  private boolean shouldFilterFrameCount() {
    // Unlike frames(), this also checks showUnfilteredFrames, so the count agrees with
    // frames(start, length) when that flag is set.
    return Configuration.getInstance().hideRebelStackFrames() && jrVirtualMachine().isRebelPresent() && !StackFrameUtil.showUnfilteredFrames.get();
  }
  
  private List<StackFrame> frameCountInternal() throws IncompatibleThreadStateException {
    try {
      return framesInternal(false);
    } catch (InternalError e) {
      log.log("failed to get stack frame count:");
      log.error(e);
      return null;
    } finally {
      // The cache is cleared even on success because it does not record whether its frames were
      // wrapped. Keeping this unwrapped list would let a later frames() call return unwrapped
      // frames.
      threadStateMayHaveChanged();
    }
  }
  
  @Override
  public List<StackFrame> frames() throws IncompatibleThreadStateException {
    StopWatch sw = StopWatchImpl.create("JRThreadReference#frames");
    try {
      if (Configuration.getInstance().hideRebelStackFrames() && jrVirtualMachine().isRebelPresent()) {
        return framesInternal(true);
      } else {
        return JRWrapper.wrapFrames(jrVirtualMachine(), underlying().frames());
      }
    } finally {
      sw.stop();
    }
  }
    
  private List<StackFrame> framesInternal(boolean wrapReturnedFrames) throws IncompatibleThreadStateException {
    // Reading the volatile field once means the null check and the copy use the same list. That
    // list keeps the wrapping chosen by whichever caller filled the cache.
    List<StackFrame> result = cachedFrames;
    if (result == null) {
      List<com.sun.jdi.StackFrame> frames = underlying().frames();
      result = StackFrameUtil.filter(jrVirtualMachine(), frames, wrapReturnedFrames);
      cachedFrames = result;
    }
    
    // Callers get a copy, so changing their list never alters the cache.
    return new ArrayList<StackFrame>(result);
  }
  
  @Override
  public List<StackFrame> frames(int start, int length) throws IncompatibleThreadStateException {
    if (!StackFrameUtil.showUnfilteredFrames.get() && Configuration.getInstance().hideRebelStackFrames() && jrVirtualMachine().isRebelPresent()) {
      List<StackFrame> allFrames = frames();
      // Example with 10 filtered frames: start 3 and length -1 give length 7 and end 10, returning
      // frames 3 to 9. Start 3 with length 8 gives end 11 and throws. A start equal to the size
      // throws even with length 0.
      if (start >= 0 && start < allFrames.size()) { 
        if (length < 0) {
          length = allFrames.size() - start;
        }
        int end = start + length;
        if (end > allFrames.size()) {
          throw new IndexOutOfBoundsException("Invalid index of stack frames given");
        }
        return new ArrayList<StackFrame>(allFrames.subList(start, end));
      } else {
        throw new IndexOutOfBoundsException("Invalid index of stack frames given");
      }
    }
    
    return JRWrapper.wrapFrames(jrVirtualMachine(), underlying().frames(start, length));
  }

  @Override
  public void interrupt() {
    underlying().interrupt();
  }

  @Override
  public boolean isAtBreakpoint() {
    return underlying().isAtBreakpoint();
  }

  @Override
  public boolean isSuspended() {
    return underlying().isSuspended();
  }

  @Override
  public String name() {
    StopWatch sw = StopWatchImpl.create("JRThreadReference#name");
    try {
      return underlying().name();
    } finally {
      sw.stop();
    }
  }

  @Override
  public List<ObjectReference> ownedMonitors() throws IncompatibleThreadStateException {
    return JRWrapper.wrapObjectReferences(jrVirtualMachine(), underlying().ownedMonitors());
  }

  @Override
  public List<MonitorInfo> ownedMonitorsAndFrames() throws IncompatibleThreadStateException {
    return JRWrapper.wrapMonitorInfos(jrVirtualMachine(), underlying().ownedMonitorsAndFrames());
  }

  @Override
  public void popFrames(StackFrame frame) throws IncompatibleThreadStateException {
    threadStateMayHaveChanged();
    com.sun.jdi.StackFrame target = null;
    // With popToProxyFrame enabled, a frame that JRWrapperProxy.up resolves to a JRStackFrame is
    // replaced by its target frame for the pop. Otherwise the given frame is simply unwrapped.
    if (VmUtil.popToProxyFrame()) {
      StackFrame sf = JRWrapperProxy.up(frame);
      if (sf instanceof JRStackFrame) {
        target = ((JRStackFrame)sf).getTargetFrame();
      }
    }
    if (target == null) {
      target = JRWrapper.unwrap(frame);
    }
    underlying().popFrames(target);
  }

  @Override
  public void resume() {
    threadStateMayHaveChanged();
    // The name and suspend count are read only when logging is enabled.
    if (log.isEnabled()) log.log("resume thread " + name() + " " + suspendCount());
    underlying().resume();
  }

  @Override
  public int status() {
    return underlying().status();
  }

  @Override
  public void stop(ObjectReference throwable) throws InvalidTypeException {
    threadStateMayHaveChanged();
    underlying().stop(JRWrapper.unwrap(throwable));
  }

  @Override
  public void suspend() {
    threadStateMayHaveChanged();
    underlying().suspend();
  }

  @Override
  public int suspendCount() {
    return underlying().suspendCount();
  }

  @Override
  public ThreadGroupReference threadGroup() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().threadGroup());
  }
}
