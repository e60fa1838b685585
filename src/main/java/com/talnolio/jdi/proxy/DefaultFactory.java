package com.talnolio.jdi.proxy;

import com.talnolio.jrebel.bundled.org.objectweb.asm.ClassWriter;
import com.talnolio.jrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.jrebel.bundled.org.objectweb.asm.Type;
import com.talnolio.jrebel.bundled.org.objectweb.asm.commons.GeneratorAdapter;
import com.talnolio.jrebel.bundled.org.objectweb.asm.commons.Method;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Makes a subclass of a JDI implementation class whose methods of the wrapper's (first) JDI interface, and equals,
 * hashCode and toString, call the wrapper held in its {@code __wrapper} field. Its other fields are copied from the
 * underlying object, so that what the JDI implementation does with it inside works as with the underlying object.
 */
public class DefaultFactory implements Factory, Opcodes {

  private static final String WRAPPER_FIELD = "__wrapper";

  protected final Class<?> underlyingClass;
  protected final Class<?> wrapperClass;
  protected final Class<?> proxyClass;
  private final Field wrapperField;
  private Constructor<?> ctor;

  public DefaultFactory(Class<?> underlyingClass, Class<?> wrapperClass) {
    this.underlyingClass = underlyingClass;
    this.wrapperClass = wrapperClass;
    String proxyClassName = underlyingClass.getName() + "$$$jrproxy";
    try {
      this.proxyClass = ProxyUtil.defineClass(underlyingClass.getClassLoader(), underlyingClass, proxyClassName, genProxyBytes(proxyClassName));
      this.wrapperField = proxyClass.getDeclaredField(WRAPPER_FIELD);
    } catch (Exception e) {
      throw new RuntimeException("can't make proxy of " + underlyingClass.getName(), e);
    }
  }

  public Object newInstance(Object wrapper, Object underlying) {
    try {
      Object proxy = getConstructor().newInstance();
      ProxyUtil.copyFieldValues(underlying, proxy, false);
      wrapperField.set(proxy, wrapper);
      return proxy;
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

  /** Adds to the proxy class what the JDI implementation at hand needs more. */
  protected void processProxyClass(ClassWriter cv, String proxyClassName) {
  }

  /** The public methods of the class (its own, inherited and of its interfaces) as ASM methods. */
  protected static Collection<Method> getMethods(Class<?> c) {
    Collection<Method> result = new LinkedHashSet<Method>();
    for (java.lang.reflect.Method m : c.getMethods()) {
      result.add(Method.getMethod(m));
    }
    return result;
  }

  private byte[] genProxyBytes(String proxyClassName) {
    Class<?> target = wrapperClass.getInterfaces()[0];
    String internalName = proxyClassName.replace('.', '/');
    String targetDesc = Type.getDescriptor(target);

    ClassWriter cv = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    cv.visit(V1_8, ACC_PUBLIC | ACC_SUPER, internalName, null, Type.getInternalName(underlyingClass), null);
    cv.visitSource("<generated>", null);
    cv.visitField(ACC_PUBLIC, WRAPPER_FIELD, targetDesc, null, null).visitEnd();

    GeneratorAdapter ga = new GeneratorAdapter(ACC_PUBLIC, new Method("__getWrapper", "()Ljava/lang/Object;"), null, null, cv);
    ga.visitCode();
    ga.loadThis();
    ga.visitFieldInsn(GETFIELD, internalName, WRAPPER_FIELD, targetDesc);
    ga.returnValue();
    ga.visitMaxs(0, 0);
    ga.visitEnd();

    for (java.lang.reflect.Method m : forwardedMethods(target)) {
      Method asmMethod = Method.getMethod(m);
      boolean objectMethod = m.getDeclaringClass() == Object.class;
      ga = new GeneratorAdapter(ACC_PUBLIC, asmMethod, null, null, cv);
      ga.visitCode();
      ga.loadThis();
      ga.visitFieldInsn(GETFIELD, internalName, WRAPPER_FIELD, targetDesc);
      ga.loadArgs();
      if (objectMethod) {
        ga.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", m.getName(), asmMethod.getDescriptor(), false);
      } else {
        ga.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(target), m.getName(), asmMethod.getDescriptor(), true);
      }
      ga.returnValue();
      ga.visitMaxs(0, 0);
      ga.visitEnd();
    }

    processProxyClass(cv, proxyClassName);
    cv.visitEnd();
    return cv.toByteArray();
  }

  /** The methods of the JDI interface and equals, hashCode and toString, where the underlying class lets them be overridden. */
  private List<java.lang.reflect.Method> forwardedMethods(Class<?> target) {
    List<java.lang.reflect.Method> result = new ArrayList<java.lang.reflect.Method>();
    Collection<Method> seen = new LinkedHashSet<Method>();
    List<java.lang.reflect.Method> candidates = new ArrayList<java.lang.reflect.Method>();
    for (java.lang.reflect.Method m : target.getMethods()) {
      candidates.add(m);
    }
    try {
      candidates.add(Object.class.getMethod("equals", Object.class));
      candidates.add(Object.class.getMethod("hashCode"));
      candidates.add(Object.class.getMethod("toString"));
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException(e);
    }
    for (java.lang.reflect.Method m : candidates) {
      if (Modifier.isStatic(m.getModifiers()) || !seen.add(Method.getMethod(m))) {
        continue;
      }
      try {
        java.lang.reflect.Method impl = underlyingClass.getMethod(m.getName(), m.getParameterTypes());
        if (Modifier.isFinal(impl.getModifiers())) {
          continue;
        }
      } catch (NoSuchMethodException e) {
        continue;
      }
      result.add(m);
    }
    return result;
  }
}
