/*
 * Wraps a JDI InterfaceType so that every type it returns is wrapped for the same
 * JRVirtualMachine, and routes method invocation through JRWrappedCall. Type queries read the
 * underlying type and wrap the results via JRWrapper. invokeMethod chooses between the debugger
 * integration and the proxy type depending on VM state.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassType;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.JRWrappedCall;
import com.talnolio.jdi.util.VmUtil;

import java.util.List;

public class JRInterfaceType extends JRReferenceType implements InterfaceType {

  public JRInterfaceType(JRVirtualMachine virtualMachine, InterfaceType underlying, String fakeName) {
    super(virtualMachine, underlying, fakeName);
  }

  public JRInterfaceType(JRVirtualMachine virtualMachine, InterfaceType underlying) {
    super(virtualMachine, underlying);
  }

  /**
   * The casts in these accessors rely on the superclass returning the InterfaceType passed to the
   * constructor.
   */
  @Override
  public InterfaceType underlying() {
    return (InterfaceType) super.underlying();
  }

  public InterfaceType underlyingType() {
    return (InterfaceType) super.underlyingType();
  }

  protected InterfaceType proxyType() {
    return (InterfaceType) super.proxyType();
  }

  @Override
  public List<ClassType> implementors() {
    return JRWrapper.wrapClassTypes(jrVirtualMachine(), underlyingType().implementors());
  }

  @Override
  public List<InterfaceType> subinterfaces() {
    return JRWrapper.wrapInterfaceTypes(jrVirtualMachine(), underlyingType().subinterfaces());
  }

  @Override
  public List<InterfaceType> superinterfaces() {
    // Unlike implementors and subinterfaces, the list is passed through VmUtil.filterGriffinMarker
    // before wrapping, so some entries may be dropped.
    return JRWrapper.wrapInterfaceTypes(
        jrVirtualMachine(),
        VmUtil.filterGriffinMarker(jrVirtualMachine(), underlyingType().superinterfaces()));
  }

  @Override
  public Value invokeMethod(ThreadReference thread,
      Method method,
      List<? extends Value> arguments,
      int options)
      throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
    // The callback receives both the wrapped method (jrMethod) and a targetMethod; each branch
    // uses a different one.
    JRWrappedCall<Value> wrapped = new JRWrappedCall<Value>(jrVirtualMachine(), Value.class, new JRWrappedCall.Call<Value>() {
      public Value invoke(ThreadReference t, Method jrMethod, Method targetMethod, List<? extends Value> args,
          int opts) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException,
          InvocationException {
        DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
        // The debugger integration is given the unwrapped declaring type, not this wrapper.
        ReferenceType targetType = JRWrapper.unwrap(jrMethod.declaringType());
        if (di != null && changeMethodAccess()) {
          // No object is passed, and the method is found by name and signature rather than by its
          // Method instance.
          return di.invokeMethod(t, targetType, null, jrMethod.name(), jrMethod.signature(), args, opts);
        } else {
          // Without debugger integration, or when changeMethodAccess() is false, the call goes to
          // the proxy type with targetMethod.
          return proxyType().invokeMethod(t, targetMethod, args, opts);
        }
      }
    });
    return wrapped.invoke(thread, method, arguments, options);
  }

}
