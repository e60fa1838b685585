/*
 * Wraps a JDI ClassType so that a debugger sees class data and invocations through the JR layer.
 * Queries go to underlyingType() and JRWrapper wraps their results. Interface lists are filtered
 * by VmUtil.filterGriffinMarker, and superclass() skips types that isGriffinObject reports. Method
 * calls, construction and static field writes go either to the VM's DebuggerIntegration or to
 * proxyType(). The changeMethods, changeMethodAccess and changeFieldAccess flags from the
 * superclass chain pick the path.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.JRWrappedCall;
import com.talnolio.jdi.util.VmUtil;

import java.util.Iterator;
import java.util.List;

public class JRClassType extends JRReferenceType implements ClassType {
  public JRClassType(JRVirtualMachine virtualMachine, ClassType underlying, String fakeName) {
    super(virtualMachine, underlying, fakeName);
  }

  public JRClassType(JRVirtualMachine virtualMachine, ClassType underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public ClassType underlying() {
    return (ClassType) super.underlying();
  }

  public ClassType underlyingType() {
    return (ClassType) super.underlyingType();
  }

  protected ClassType proxyType() {
    return (ClassType) super.proxyType();
  }

  /**
   * Both interface lists drop the entries that VmUtil.filterGriffinMarker removes before wrapping,
   * so a result can be shorter than the underlying type's list.
   */
  public List<InterfaceType> allInterfaces() {
    return JRWrapper.wrapInterfaceTypes(
        jrVirtualMachine(),
        VmUtil.filterGriffinMarker(jrVirtualMachine(), underlyingType().allInterfaces()));
  }

  /**
   * When changeMethods() is false, the underlying lookup result is wrapped and returned. Otherwise
   * the search runs over this wrapper's methods(), so the view matches what methods() reports.
   */
  public Method concreteMethodByName(String name, String signature) {
    if (!changeMethods()) {
      return JRWrapper.wrap(
          jrVirtualMachine(),
          underlying().concreteMethodByName(name, signature));
    }

    // look in the declared methods first, then in the superclass
    Iterator<Method> methods = methods().iterator();
    while (methods.hasNext()) {
      Method method = (Method) methods.next();
      if (method.name().equals(name)) {
        if (method.signature().equals(signature)) {
          // A matching abstract declaration ends the search with null at once, and the superclass
          // is not consulted in that case.
          if (method.isAbstract()) {
            return null;
          }
          return method;
        }
      }
    }
    // Recurses through superclass(), which returns a wrapper, so the walk goes on with Griffin
    // types already skipped. The top of the chain yields null.
    if (superclass() != null) {
      return superclass().concreteMethodByName(name, signature);
    }
    return null;
  }

  public List<InterfaceType> interfaces() {
    return JRWrapper.wrapInterfaceTypes(
        jrVirtualMachine(),
        VmUtil.filterGriffinMarker(jrVirtualMachine(), underlyingType().interfaces()));
  }

  public Value invokeMethod(ThreadReference thread,
      Method method,
      List<? extends Value> arguments,
      int options)
      throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
    // JRWrappedCall takes the caller's arguments and hands the Call both the method as given
    // (jrMethod) and a target method. The Call then decides where the invocation goes.
    JRWrappedCall<Value> wrapped = new JRWrappedCall<Value>(jrVirtualMachine(), Value.class, new JRWrappedCall.Call<Value>() {
      public Value invoke(ThreadReference t, Method jrMethod, Method targetMethod, List<? extends Value> args,
          int opts) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException,
          InvocationException {
        DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
        // The declaring type comes from the method, not from this class, and is passed in
        // unwrapped form.
        ReferenceType targetType = JRWrapper.unwrap(jrMethod.declaringType());
        // Order matters: a replaced target method goes to invokeReplacedMethod even when
        // changeMethodAccess() is false. The null object argument marks a class-level call.
        if (di != null && di.hasReplacement(targetMethod)) {
          return di.invokeReplacedMethod(t, targetType, null, jrMethod.name(), jrMethod.signature(), args, opts);
        } else if (di != null && changeMethodAccess()) {
          return di.invokeMethod(t, targetType, null, jrMethod.name(), jrMethod.signature(), args, opts);
        } else {
          // Without DebuggerIntegration, or when neither condition holds, the call goes straight
          // to the proxy type with the target method.
          return proxyType().invokeMethod(t, targetMethod, args, opts);
        }
      }
    });
    return wrapped.invoke(thread, method, arguments, options);
  }

  public ObjectReference newInstance(ThreadReference thread,
      Method method,
      List<? extends Value> arguments,
      int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException,
      InvocationException {
    JRWrappedCall<ObjectReference> wrapped = new JRWrappedCall<ObjectReference>(jrVirtualMachine(),
        ObjectReference.class,
        new JRWrappedCall.Call<ObjectReference>() {
          public ObjectReference invoke(ThreadReference t, Method jrMethod, Method targetMethod,
              List<? extends Value> args, int opts) throws InvalidTypeException,
              ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
            DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
            ReferenceType targetType = JRWrapper.unwrap(jrMethod.declaringType());
            // Unlike invokeMethod, there is no replacement check here. Construction goes through
            // DebuggerIntegration only when changeMethodAccess() holds.
            if (di != null && changeMethodAccess()) {
              return di.newInstance(t, targetType, jrMethod.signature(), args, opts);
            } else {
              return proxyType().newInstance(t, targetMethod, args, opts);
            }
          }
        });
    return wrapped.invoke(thread, method, arguments, options);
  }

  public boolean isEnum() {
    return underlyingType().isEnum();
  }

  public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
    // The field and the value are both turned into their underlying forms before either write
    // path. The null object passed to setFieldValue marks a static field.
    Field f = VmUtil.getTargetField(field);
    Value v = JRWrapper.unwrap(value);
    DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
    if (di != null && changeFieldAccess()) {
      di.setFieldValue(null, f, v);
    } else {
      proxyType().setValue(f, v);
    }
  }

  public List<ClassType> subclasses() {
    return JRWrapper.wrapClassTypes(jrVirtualMachine(), underlyingType().subclasses());
  }

  public ClassType superclass() {
    // skip Griffin classes in the hierarchy
    ClassType sc = underlyingType().superclass();
    // Each type that isGriffinObject reports is replaced by its own superclass until one is not.
    // For example, for C extends G extends Object with G reported, the result wraps Object.
    while (jrVirtualMachine().isGriffinObject(sc)) {
      sc = sc.superclass();
    }
    return JRWrapper.wrap(jrVirtualMachine(), sc);
  }

}
