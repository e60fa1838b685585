/*
 * Wraps a JDI stack frame so each query is delegated to a current underlying frame, with results
 * wrapped into this package's mirror types through JRWrapper. A frame can go stale after
 * invocations in the target thread, so the wrapper records the debugger integration's invoke
 * count. When that count has grown, it refetches the frame by its index from the same thread
 * before delegating. An optional proxy frame can replace the underlying frame as the target frame.
 * The underlying frame's id field is read once, by reflection, at construction.
 */
package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JRStackFrame extends JRMirror implements StackFrame {

  private static final Logger log = Logger.getLogger("StackFrame");
  
  private final long id;
  private final int index;
  private final ThreadReference thread;
  
  private volatile com.sun.jdi.StackFrame proxyFrame;
  private volatile com.sun.jdi.StackFrame underlying;
  /**
   * Holds -1 when there was no debugger integration at construction, so any later count from an
   * integration triggers a refresh.
   */
  private volatile int invokeCount;
  
  public JRStackFrame(JRVirtualMachine virtualMachine, com.sun.jdi.StackFrame underlying, int index) {
    super(virtualMachine, underlying);
    this.index = index;
    this.thread = underlying.thread();
    this.underlying = underlying;
    DebuggerIntegration di = virtualMachine.getDebuggerIntegration();
    invokeCount = di != null ? di.getInvokeCount() : -1;
    
    long idvalue = -1;
    try {
      // Reads the implementation's declared field named id; if it is absent or inaccessible, the
      // error is logged and id stays -1.
      Field idField = underlying.getClass().getDeclaredField("id");
      idField.setAccessible(true);
      idvalue = idField.getLong(underlying);
    } catch (Exception ex) {
      log.error(ex);
    }
    id = idvalue;
  }
  
  /**
   * Creates a frame whose target frame (see {@link #getTargetFrame()}) is the given proxy frame.
   */
  public JRStackFrame(JRVirtualMachine virtualMachine, com.sun.jdi.StackFrame underlying, int index, com.sun.jdi.StackFrame proxyFrame) {
    this(virtualMachine, underlying, index);
    this.proxyFrame = proxyFrame;
  }
  
  public com.sun.jdi.StackFrame getTargetFrame() {
    // A proxy frame takes precedence; otherwise the refreshed underlying frame is returned.
    return proxyFrame != null ? proxyFrame : underlying();
  }

  @Override
  public com.sun.jdi.StackFrame underlying() {
    // Locking keeps the refetch and the count update together, so concurrent callers cannot both
    // refetch or read a half-updated pair.
    synchronized (this) {
      DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
      // For example, with a stored count of 3 and a current count of 4, the frame at index is
      // refetched. The count is updated even if that refetch throws
      // IncompatibleThreadStateException, in which case the old frame is kept.
      if (di !=null && di.getInvokeCount() > invokeCount && index > -1) {
        try {
          underlying = thread.frame(index);
        } catch (IncompatibleThreadStateException e) {
        }
        invokeCount = di.getInvokeCount();
      }
      
      return underlying;
    }
  }
  
  @Override
  public List<Value> getArgumentValues() {
    return JRWrapper.wrapValues(jrVirtualMachine(), underlying().getArgumentValues());
  }

  @Override
  public Value getValue(LocalVariable var) {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(JRWrapper.<LocalVariable>unwrap(var)));
  }

  @Override
  public Map<LocalVariable,Value> getValues(List<? extends LocalVariable> vars) {
    // Arguments are unwrapped to underlying variables for the query, and the returned keys and
    // values are rewrapped into a new map.
    List<? extends LocalVariable> unwrapped = JRWrapper.unwrapLocalVariables(vars);
    Map<LocalVariable, Value> map = underlying().getValues(unwrapped);
    Map<LocalVariable,Value> result = new HashMap<LocalVariable,Value>();
    for (Map.Entry<LocalVariable, Value> e : map.entrySet()) {
      result.put(JRWrapper.wrap(jrVirtualMachine(), e.getKey()),
                 JRWrapper.wrap(jrVirtualMachine(), e.getValue()));
    }
    return result;
    
  }

  @Override
  public Location location() {
    // Steps past generated-code locations before wrapping.
    return JRWrapper.wrap(jrVirtualMachine(), StackFrameUtil.findFirstNonGeneratedLocation(underlying().location()));
  }

  @Override
  public void setValue(LocalVariable var, Value value) throws InvalidTypeException, ClassNotLoadedException {
    // Both the variable and the value are unwrapped before being passed to the underlying frame.
    underlying().setValue(JRWrapper.<LocalVariable>unwrap(var), JRWrapper.unwrap(value));
  }

  @Override
  public ObjectReference thisObject() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thisObject());
  }

  @Override
  public ThreadReference thread() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
  }

  @Override
  public LocalVariable visibleVariableByName(String name) throws AbsentInformationException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().visibleVariableByName(name));
  }

  @Override
  public List<LocalVariable> visibleVariables() throws AbsentInformationException {
    return JRWrapper.wrapLocalVariables(jrVirtualMachine(), underlying().visibleVariables());
  }

}
