package com.talnolio.jdi.proxy;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ProxyUtil {

  /**
   * Defines the class in the package (and class loader) of the neighbour class. On Java 9 and later through a private
   * lookup in the neighbour (its package must be open to us), before that through the class loader.
   */
  public static Class<?> defineClass(ClassLoader loader, Class<?> neighbour, String name, byte[] bytes) throws Exception {
    Method privateLookupIn;
    try {
      privateLookupIn = MethodHandles.class.getMethod("privateLookupIn", Class.class, MethodHandles.Lookup.class);
    } catch (NoSuchMethodException e) {
      Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
      defineClass.setAccessible(true);
      return (Class<?>) defineClass.invoke(loader, name, bytes, 0, bytes.length);
    }
    Object lookup = privateLookupIn.invoke(null, neighbour, MethodHandles.lookup());
    return (Class<?>) MethodHandles.Lookup.class.getMethod("defineClass", byte[].class).invoke(lookup, (Object) bytes);
  }

  /** A constructor that makes instances of the class without running any constructor of it. */
  public static Constructor<?> getConstructor(Class<?> clazz) throws Exception {
    Constructor<?> objectConstructor = Object.class.getDeclaredConstructor();
    Class<?> rf = Class.forName("sun.reflect.ReflectionFactory");
    Object factory = rf.getMethod("getReflectionFactory").invoke(null);
    Constructor<?> c = (Constructor<?>) rf.getMethod("newConstructorForSerialization", Class.class, Constructor.class)
        .invoke(factory, clazz, objectConstructor);
    c.setAccessible(true);
    return c;
  }

  /** Copies the instance fields (and the static ones too if asked) of the source's classes into the target. */
  public static void copyFieldValues(Object source, Object target, boolean includeStatic) throws IllegalAccessException {
    for (Class<?> c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (Modifier.isStatic(f.getModifiers()) && !includeStatic) {
          continue;
        }
        f.setAccessible(true);
        f.set(target, f.get(source));
      }
    }
  }
}
