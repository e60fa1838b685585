/*
 * Wraps an object in a generated proxy when the configured builder accepts the pair of classes,
 * and turns such proxies back into their wrapper. wrap asks the builder, refuses an object that is
 * already a proxy, and gets or builds a factory cached per class. It records each proxy class it
 * produces so that isWrapped and unwrap can recognise later instances by their exact runtime
 * class.
 */
package com.talnolio.jdi.proxy;

import com.talnolio.jdi.util.Configuration;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProxyFactory {
  /**
   * Keyed by the underlying class alone, so a later wrap with a different wrapper class reuses the
   * factory built for the first pair.
   */
  private static final Map<Class<?>, Factory> factories = new HashMap<>();
  private static final FactoryBuilder fb = Configuration.getInstance().getWrapperProxyBuilder();
  private static final Set<Class<?>> proxyClasses = Collections.synchronizedSet(new HashSet<Class<?>>());

  @SuppressWarnings("unchecked")
  public static <T> T wrap(T wrapper, T underlying) {
    if (fb == null) {
      return wrapper; // no wrapping
    } else {
      Class<?> underlyingClass = underlying.getClass();
      Class<?> wrapperClass = wrapper.getClass();
      if (!fb.accept(underlyingClass, wrapperClass)) {
        return wrapper;
      }

      if (isWrapped(underlying)) {
        throw new IllegalArgumentException("double proxy " + underlyingClass.getName());
      }

      Factory pf = getFactory(underlyingClass, wrapperClass);
      Object proxy = pf.newInstance(wrapper, underlying);
      // Recording the class lets wrap refuse this proxy as an underlying object later and lets
      // unwrap recognise it; subclasses of a recorded class are not matched.
      proxyClasses.add(proxy.getClass());
      return (T) proxy;
    }
  }

  @SuppressWarnings("unchecked")
  public static <T> T unwrap(T proxy) {
    if (isWrapped(proxy)) {
      return (T) unwrapProxy(proxy);
    } else {
      return proxy;
    }
  }

  public static boolean isWrapped(Object o) {
    return o != null && proxyClasses.contains(o.getClass());
  }

  private static Object unwrapProxy(Object o) {
    try {
      // getDeclaredMethod searches only the proxy class itself, so the generated class must
      // declare __getWrapper; any reflective failure is rethrown unchecked.
      Method m = o.getClass().getDeclaredMethod("__getWrapper");
      m.setAccessible(true);
      return m.invoke(o);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static Factory getFactory(Class<?> underlyingClass, Class<?> wrapperClass) {

    synchronized (factories) {
      Factory pf = factories.get(underlyingClass);
      if (pf == null) {
        pf = newFactory(underlyingClass, wrapperClass);
        factories.put(underlyingClass, pf);
      }
      return pf;
    }
  }

  private static Factory newFactory(Class<?> underlyingClass, Class<?> wrapperClass) {
    return fb.newFactory(underlyingClass, wrapperClass);
  }
}
