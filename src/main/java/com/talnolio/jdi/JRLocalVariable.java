/*
 * Wraps a JDI LocalVariable and forwards queries to the underlying variable. It rewrites
 * signatures and type names through TypeUtil and RebelConventions and wraps the returned type.
 * isVisible hands the underlying variable a frame in underlying form. For two specific frame
 * classes that are not JR wrappers, it builds a delegating proxy instead.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.StackFrame;
import com.sun.jdi.Type;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.TypeUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class JRLocalVariable extends JRMirror implements LocalVariable {
  public JRLocalVariable(JRVirtualMachine virtualMachine, LocalVariable underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public LocalVariable underlying() {
    return (LocalVariable) super.underlying();
  }

  public int compareTo(LocalVariable o) {
    return underlying().compareTo((LocalVariable) JRWrapper.unwrap(o));
  }

  public String genericSignature() {
    return TypeUtil.fixGenericSig(underlying().genericSignature(), true);
  }

  public boolean isArgument() {
    return underlying().isArgument();
  }

  public boolean isVisible(StackFrame sf) {
    StackFrame target = null;
    // Only a non-null, unwrapped frame whose runtime class has exactly one of these two names
    // takes the proxy path. Every other frame, including null, goes through JRWrapper.unwrap.
    if (sf != null && !JRWrapper.isWrapped(sf)
        && ("org.jetbrains.kotlin.idea.debugger.MockStackFrame".equals(sf.getClass().getName())
            || "org.jetbrains.kotlin.idea.debugger.stepping.StackFrameForLocation".equals(sf.getClass().getName()))) {
      final StackFrame sf2 = sf;
      // The handler forwards every StackFrame call to the original frame and unwraps only the
      // results of virtualMachine() and location(). The underlying isVisible therefore gets
      // underlying objects for those two queries.
      InvocationHandler ih = new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
          Object result = method.invoke(sf2, args);
          if ("virtualMachine".equals(method.getName()) || "location".equals(method.getName())) {
            return JRWrapper.unwrap(result);
          } else {
            return result;
          }
        }
      };
      // The proxy implements only StackFrame and is defined in the class loader of the JDI
      // StackFrame interface.
      ClassLoader cl = StackFrame.class.getClassLoader();
      target = (StackFrame) Proxy.newProxyInstance(cl, new Class[] { StackFrame.class }, ih);
    } else {
      target = JRWrapper.unwrap(sf);
    }
    return underlying().isVisible(target);
  }

  public String name() {
    return underlying().name();
  }

  public String signature() {
    return TypeUtil.fixTypeDesc(underlying().signature());
  }

  public Type type() throws ClassNotLoadedException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().type());
  }

  public String typeName() {
    String name = underlying().typeName();
    return RebelConventions.originalClassName(name);
  }

}
