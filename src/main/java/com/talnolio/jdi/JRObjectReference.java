/*
 * Wraps a JDI ObjectReference and, when configured, routes field reads, field writes and method
 * calls through the VM's DebuggerIntegration instead of the underlying reference. Field routing
 * follows changeFields(), which combines a per-object flag computed lazily once with the VM's
 * current hasReloaded state. Method calls go through JRWrappedCall, whose callback picks a
 * replacement call, an integration call or a direct call. Arguments are unwrapped before
 * delegation, and results are rewrapped against the same JRVirtualMachine.
 */
package com.talnolio.jdi;

import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.JRWrappedCall;
import com.talnolio.jdi.util.StopWatch;
import com.talnolio.jdi.util.StopWatchImpl;
import com.talnolio.jdi.util.VmUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JRObjectReference extends JRValue implements ObjectReference {
  private boolean changeFields;
  private boolean initialized;

  public JRObjectReference(JRVirtualMachine virtualMachine, ObjectReference underlying) {
    super(virtualMachine, underlying);
  }

  /**
   * Synchronized so concurrent callers compute the flag once; initialized is set even for arrays,
   * which leaves changeFields false for them.
   */
  private synchronized void initChangeFields() {
    if (!initialized) {
      ReferenceType type = underlying().referenceType();
      boolean isArrayType = type instanceof ArrayType;
      if (!isArrayType) {
        changeFields = Configuration.getInstance().handleFields() && jrVirtualMachine().isReloadableType(type);
      }
      initialized = true;
    }
  }

  private boolean changeFields() {
    initChangeFields();
    // The cached part is fixed after the first call, but hasReloaded is asked every time, so the
    // same object can switch to integration routing after a reload.
    return changeFields && jrVirtualMachine().hasReloaded();
  }

  @Override
  public ObjectReference underlying() {
    return (ObjectReference)super.underlying();
  }

  public void disableCollection() {
    // The stop watch is stopped in finally so timing ends even when the underlying call throws.
    StopWatch sw = StopWatchImpl.create("JRObjectReference#disableCollection");
    try {
      underlying().disableCollection();
    } finally {
      sw.stop();
    }
  }

  public void enableCollection() {
    StopWatch sw = StopWatchImpl.create("JRObjectReference#enableCollection");
    try {
      underlying().enableCollection();
    } finally {
      sw.stop();
    }
  }

  public int entryCount() throws IncompatibleThreadStateException {
    return underlying().entryCount();
  }

  public Value getValue(Field field) {
    if(changeFields()) {
      // Delegates to getValues so a single read takes the same integration path and result
      // wrapping.
      return getValues(Collections.singletonList(field)).get(field);
    }
    Value value = underlying().getValue((Field)JRWrapper.unwrap(field));
    return JRWrapper.wrap(jrVirtualMachine(), value);
  }

  public Map<Field,Value> getValues(List<? extends Field> fields) {
    StopWatch sw = StopWatchImpl.create("JRObjectReference#getValues");
    try {
      Map<Field,Value> map = new HashMap<>();
      DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
      // Integration reads need both the field flag and a non-null DebuggerIntegration; if either
      // is missing, the underlying batch read is used. An empty field list yields an empty map.
      if (changeFields() && di != null) {
        List<? extends Field> fieldsList = JRWrapper.unwrapFields(fields);
        for (Field f : fieldsList) {
          Value v = di.getFieldValue(this.underlying(), f);
          map.put(f, v);
        }
      } else {
        map.putAll(underlying().getValues(JRWrapper.unwrapFields(fields)));
      }
      // Keys and values are rewrapped so callers get wrapper fields and values whichever branch
      // filled the map.
      Map<Field,Value> result = new HashMap<>();
      for (Map.Entry<Field, Value> e : map.entrySet()) {
        result.put(JRWrapper.wrap(jrVirtualMachine(), e.getKey()),
                   JRWrapper.wrap(jrVirtualMachine(), e.getValue()));
      }
      return result;
    } finally {
      sw.stop();
    }
  }

  public Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> arguments, int options)
      throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {

    // The callback receives both the caller's method and a target method from JRWrappedCall;
    // integration calls use the caller method's name and signature, while the direct call uses the
    // target.
    JRWrappedCall<Value> wrapped = new JRWrappedCall<Value>(jrVirtualMachine(), Value.class, new JRWrappedCall.Call<Value>() {
      public Value invoke(ThreadReference t, Method jrMethod, Method targetMethod, List<? extends Value> args,
          int opts) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException,
          InvocationException {
        ReferenceType targetType = JRWrapper.unwrap(jrMethod.declaringType());

        DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
        // A registered replacement for the target method is tried first. Next, the handleMethods
        // setting sends the call through the integration. Only when there is no integration, or
        // that setting is off, does the underlying reference invoke directly.
        if (di != null && di.hasReplacement(targetMethod)) {
          return di.invokeReplacedMethod(t, targetType, underlying(), jrMethod.name(), jrMethod.signature(), args, opts);
        } else if (di != null && invokeWithDebuggerIntegration(targetMethod.declaringType())) {
          return di.invokeMethod(t, targetType, underlying(), jrMethod.name(), jrMethod.signature(), args, opts);
        } else {
          return underlying().invokeMethod(t, targetMethod, args, opts);
        }
      }
    });
    return wrapped.invoke(thread, method, arguments, options);
  }

  private boolean invokeWithDebuggerIntegration(ReferenceType declaringType) {
    // Returns the global handleMethods configuration setting.
    if (Configuration.getInstance().handleMethods()){
      return true;
    }
    return false;
  }

  public boolean isCollected() {
    return underlying().isCollected();
  }

  public ThreadReference owningThread() throws IncompatibleThreadStateException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().owningThread());
  }

  public ReferenceType referenceType() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().referenceType());
  }

  public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
    Field f = VmUtil.getTargetField(field);
    // The value is unwrapped before either path so neither the integration nor the underlying
    // reference sees a wrapper.
    Value v = JRWrapper.unwrap(value);

    DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
    // di is checked first, so without an integration the lazy flag is not computed here and the
    // write goes to the underlying reference.
    if (di != null && changeFields()) {
      di.setFieldValue(this.underlying(), f, v);
    } else {
      this.underlying().setValue(f, v);
    }
  }

  public String toString() {
    return underlying().toString();
  }

  public Type type() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().type());
  }

  public long uniqueID() {
    return underlying().uniqueID();
  }

  public List<ThreadReference> waitingThreads() throws IncompatibleThreadStateException {
    return JRWrapper.wrapThreadReferences(jrVirtualMachine(), underlying().waitingThreads());
  }

  public List<ObjectReference> referringObjects(long maxReferrers) {
    return JRWrapper.wrapObjectReferences(jrVirtualMachine(), underlying().referringObjects(maxReferrers));
  }

}
