package com.talnolio.jdi.proxy;

import java.lang.reflect.Modifier;

/**
 * Chooses which classes of the JDI implementation get proxies, and how they are made.
 */
public class FactoryBuilder {

  public boolean accept(Class<?> underlyingClass, Class<?> wrapperClass) {
    String name = underlyingClass.getName();
    return (name.startsWith("com.sun.tools.jdi.") || name.startsWith("com.jetbrains.jdi."))
        && !Modifier.isFinal(underlyingClass.getModifiers())
        && wrapperClass.getInterfaces().length > 0;
  }

  public Factory newFactory(Class<?> underlyingClass, Class<?> wrapperClass) {
    String name = underlyingClass.getName();
    if (name.equals("com.sun.tools.jdi.VirtualMachineImpl")) {
      return new SunVirtualMachineProxyFactory(underlyingClass, wrapperClass);
    } else if (name.endsWith(".StackFrameImpl")) {
      return new StackFrameProxyFactory(underlyingClass, wrapperClass);
    } else if (name.startsWith("com.jetbrains.jdi.")) {
      return new IntellijProxyFactory(underlyingClass, wrapperClass);
    }
    return new DefaultFactory(underlyingClass, wrapperClass);
  }
}
