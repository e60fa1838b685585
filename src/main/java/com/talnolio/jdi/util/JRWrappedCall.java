package com.talnolio.jdi.util;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

import java.util.List;

/**
 * A method invocation in the debugged VM: hands the call the unwrapped thread, arguments and target method, and wraps
 * what it returns. The threads may run meanwhile, so their frames are read anew afterwards.
 */
public class JRWrappedCall<T extends Value> {

  public interface Call<T> {
    T invoke(ThreadReference thread, Method jrMethod, Method targetMethod, List<? extends Value> args, int options)
        throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException;
  }

  private final JRVirtualMachine vm;
  private final Class<T> resultType;
  private final Call<T> call;

  public JRWrappedCall(JRVirtualMachine vm, Class<T> resultType, Call<T> call) {
    this.vm = vm;
    this.resultType = resultType;
    this.call = call;
  }

  public T invoke(ThreadReference thread, Method method, List<? extends Value> arguments, int options)
      throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
    Method jrMethod = JRWrapper.isWrapped(method) ? method : JRWrapper.wrap(vm, method);
    try {
      T result = call.invoke(JRWrapper.unwrap(thread), jrMethod, VmUtil.getTargetMethod(method),
          JRWrapper.unwrapValues(arguments), options);
      return resultType.cast(JRWrapper.wrap(vm, JRWrapper.unwrap(result)));
    } finally {
      vm.threadStateChanged();
    }
  }
}
