/*
 * Replaces a JDI ObjectReference implementation object with an instance of a generated subclass
 * whose validateAssignment method only returns, filled from the original object through ProxyUtil.
 * wrap returns null for null input and returns the object unchanged if its class is final or not
 * an ObjectReference. Otherwise it gets a factory cached per runtime class. Each factory defines
 * its subclass once, at construction, and reuses a lazily looked-up constructor for every new
 * instance.
 */
package com.talnolio.jdi.proxy;

import com.sun.jdi.ObjectReference;
import com.talnolio.jrebel.bundled.org.objectweb.asm.ClassWriter;
import com.talnolio.jrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.jrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.jrebel.bundled.org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class SunObjectReferenceProxyFactory implements Opcodes {
  /**
   * Every access synchronizes on the map itself, and factory construction runs inside that lock,
   * so each class gets its subclass defined only once.
   */
  private static final Map<Class<?>, SunObjectReferenceProxyFactory> factories = new HashMap<>();

  public static <T> T wrap(T underlying) {
    if (underlying == null) {
      return null;
    }
    Class<?> underlyingClass = underlying.getClass();
    if (!accept(underlyingClass)) {
      return underlying;
    }

    SunObjectReferenceProxyFactory pf = getFactory(underlyingClass);

    if (pf == null) {
      return underlying;
    }

    @SuppressWarnings("unchecked")
    T proxy = (T) pf.newInstance(underlying);

    return proxy;
  }

  private static boolean accept(Class<?> underlyingClass) {
    return ObjectReference.class.isAssignableFrom(underlyingClass) && !Modifier.isFinal(underlyingClass.getModifiers());
  }

  private static SunObjectReferenceProxyFactory getFactory(Class<?> underlyingClass) {
    synchronized (factories) {
      SunObjectReferenceProxyFactory pf = factories.get(underlyingClass);
      if (pf == null) {
        pf = newFactory(underlyingClass);
        factories.put(underlyingClass, pf);
      }
      return pf;
    }
  }

  private static SunObjectReferenceProxyFactory newFactory(Class<?> underlyingClass) {
    return new SunObjectReferenceProxyFactory(underlyingClass);
  }

  private final Class<?> proxyClass;
  private Constructor<?> ctor;

  private SunObjectReferenceProxyFactory(Class<?> underlyingClass) {
    this.proxyClass = makeProxyClass(underlyingClass);
  }

  public Object newInstance(Object underlying) {
    try {
      Constructor<?> c = getConstructor();

      Object proxyObject = c.newInstance();
      ProxyUtil.copyFieldValues(underlying, proxyObject, false);

      return proxyObject;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private synchronized Constructor<?> getConstructor() throws Exception {
    if (ctor == null) {
      ctor = ProxyUtil.getConstructor(proxyClass);
    }
    return ctor;
  }

  private Class<?> makeProxyClass(Class<?> superClass) {
    // Example: a class named a.b.Impl gets the proxy a.b.Impl$$$jror, defined through ProxyUtil
    // with Impl's class loader, so both classes share a runtime package.
    String proxyClassName = superClass.getName() + "$$$jror";
    byte[] bytes = genProxyBytes(superClass, proxyClassName);
    try {
      return ProxyUtil.defineClass(superClass.getClassLoader(), superClass, proxyClassName, bytes);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private byte[] genProxyBytes(Class<?> superClass, String proxyClassName) {
    if (Modifier.isFinal(superClass.getModifiers())) {
      throw new IllegalStateException("can't proxy final class " + superClass);
    }

    // COMPUTE_MAXS makes ASM compute stack and local sizes, which is why visitMaxs is given zeros
    // below; the Java 5 class version needs no stack map frames.
    ClassWriter cv = new ClassWriter(ClassWriter.COMPUTE_MAXS);

    String internalSuperName = Type.getInternalName(superClass);
    String internalClassName = proxyClassName.replace('.', '/');

    cv.visit(V1_5, ACC_PUBLIC | ACC_SUPER, internalClassName, null, internalSuperName, new String[] {});

    cv.visitSource("<generated>", null);

    // Access 0 makes the method package-private, matching a package-private validateAssignment
    // with the same descriptor in the superclass's package; its body is a bare return.
    MethodVisitor mv = cv.visitMethod(0, "validateAssignment", "(Lcom/sun/tools/jdi/ValueContainer;)V", null, null);

    mv.visitCode();
    mv.visitInsn(RETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();

    cv.visitEnd();

    return cv.toByteArray();
  }
}
