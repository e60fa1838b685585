/*
 * Builds proxy classes with ASM and fills in their extra fields after each proxy is created.
 * processProxyClass adds a public __vmMismatchHandler field and overrides validateMirror and
 * validateMirrorOrNull so that a VMMismatchException goes to that handler and is not thrown. When
 * a specializer class is registered for the wrapper class, it also adds a field and setter for a
 * specializer object. It then overrides each method that the specializer shares with the
 * underlying class, except those declared by Object, to call the specializer by reflection.
 * newInstance reads wrapperSpecializerClass, which only processProxyClass sets, then injects the
 * static handler and a new specializer into the proxy.
 */
package com.talnolio.jdi.proxy;

import com.talnolio.jrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.jrebel.bundled.org.objectweb.asm.ClassWriter;
import com.talnolio.jrebel.bundled.org.objectweb.asm.Label;
import com.talnolio.jrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.jrebel.bundled.org.objectweb.asm.Type;
import com.talnolio.jrebel.bundled.org.objectweb.asm.commons.GeneratorAdapter;
import com.talnolio.jrebel.bundled.org.objectweb.asm.commons.Method;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public class IntellijProxyFactory extends DefaultFactory {
  /**
   * Weak keys mean that once a wrapper class is no longer reachable elsewhere, its entry can be
   * dropped.
   */
  private static final Map<Class<?>, Class<?>> wrapperSpecializerMap = new WeakHashMap<>();
  /**
   * Copied into each proxy when it is built, so a later registration does not reach proxies that
   * already exist.
   */
  private static Object vmMismatchHandler;

  public static void registerWrapperSpecializer(Class<?> wrapperClass, Class<?> wrapperSpecializer) {
    wrapperSpecializerMap.put(wrapperClass, wrapperSpecializer);
  }

  public static void registerVMMismatchHandler(Object handler) {
    vmMismatchHandler = handler;
  }

  private Class<?> wrapperSpecializerClass;

  IntellijProxyFactory(Class<?> underlyingClass, Class<?> wrapperClass) {
    super(underlyingClass, wrapperClass);
  }

  @Override
  public Object newInstance(Object wrapper, Object underlying) {
    Object proxy = super.newInstance(wrapper, underlying);
    setVmMismatchHandler(proxy);
    if (wrapperSpecializerClass != null) {
      try {
        // getConstructor matches parameter types exactly, so the specializer needs a public
        // constructor taking the wrapper's runtime class, not a supertype of it.
        Constructor<?> specializerConstructor = wrapperSpecializerClass.getConstructor(wrapper.getClass());
        Object specializer = specializerConstructor.newInstance(wrapper);
        setWrapperSpecializer(proxy, specializer);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return proxy;
  }

  protected void processProxyClass(ClassWriter cv, String proxyClassName) {
    // Stored per factory so newInstance knows whether the generated class has the
    // __setWrapperSpecializer method to call.
    wrapperSpecializerClass = wrapperSpecializerMap.get(wrapperClass);
    String proxySlashClassName = proxyClassName.replace(".", "/");

    cv.visitField(
      Opcodes.ACC_PUBLIC,
      "__vmMismatchHandler",
      "Ljava/util/function/Consumer;",
      null,
      null);

    wrapValidateMirror(cv, proxySlashClassName, "validateMirror");
    wrapValidateMirror(cv, proxySlashClassName, "validateMirrorOrNull");

    if (wrapperSpecializerClass != null) {
      cv.visitField(
        Opcodes.ACC_PRIVATE,
        "__wrapperSpecializer",
        "Ljava/lang/Object;",
        null,
        null);

      genSetWrapperSpecializer(cv, proxySlashClassName);

      // ASM Method equality compares name and descriptor, so a specializer method is only
      // delegated when its name, parameter types and return type all match a method of the
      // underlying class.
      Collection<Method> jbJdiMethods = getMethods(underlyingClass);
      Collection<Method> handledExtraMethods = getMethods(wrapperSpecializerClass);
      Collection<Method> objectMethods = getMethods(Object.class);
      for (Method m : handledExtraMethods) {
        if (jbJdiMethods.contains(m)) {
          // methods declared by Object are not delegated to the specializer
          if (!objectMethods.contains(m)) {
            GeneratorAdapter ga = new GeneratorAdapter(Opcodes.ACC_PUBLIC, m, null, null, cv);
            ga.visitCode();
            Label tryLabel = new Label();
            Label tryEndLabel = new Label();
            Label catchLabel = new Label();
            Label invocationCatchLabel = new Label();
            // The JVM uses the first matching entry in the exception table, so this handler must
            // be registered before the catch-all Exception one or the target's own exception would
            // get wrapped.
            ga.visitTryCatchBlock(
              tryLabel,
              tryEndLabel,
              invocationCatchLabel,
              "java/lang/reflect/InvocationTargetException");
            ga.visitTryCatchBlock(
              tryLabel,
              tryEndLabel,
              catchLabel,
              "java/lang/Exception");

            ga.visitLabel(tryLabel);

            ga.loadThis();
            ga.visitFieldInsn(Opcodes.GETFIELD, proxySlashClassName, "__wrapperSpecializer", "Ljava/lang/Object;");
            ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            ga.visitLdcInsn(m.getName());
            loadArgClassArray(ga, m.getArgumentTypes()); // stack should be: class, string, class[]
            // The lookup runs on every call and uses the specializer's runtime class, so only
            // public methods can be found.
            ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", false);

            ga.loadThis();
            ga.visitFieldInsn(Opcodes.GETFIELD, proxySlashClassName, "__wrapperSpecializer", "Ljava/lang/Object;");
            ga.loadArgArray();
            ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Method", "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
            // A descriptor longer than one character is an object or array type such as
            // "Ljava/lang/String;", so a cast is enough; a single character such as "I" is a
            // primitive, whose boxed result must be unboxed.
            if (m.getReturnType().getDescriptor().length() > 1) {
              ga.checkCast(m.getReturnType());
            } else {
              ga.unbox(m.getReturnType());
            }

            ga.visitLabel(tryEndLabel);
            ga.returnValue();

            ga.visitLabel(invocationCatchLabel);
            // Rethrows the specializer's own exception unwrapped, so callers see what the
            // specializer threw.
            ga.visitMethodInsn(
              Opcodes.INVOKEVIRTUAL,
              "java/lang/reflect/InvocationTargetException",
              "getCause",
              "()Ljava/lang/Throwable;",
              false);
            ga.throwException();

            ga.visitLabel(catchLabel);

            // Stack trace: [exception] then NEW gives [exception, new], dupX1 gives [new,
            // exception, new], swap gives [new, new, exception], and the constructor consumes the
            // top two, leaving [new] to throw.
            ga.visitTypeInsn(Opcodes.NEW, "java/lang/RuntimeException");
            ga.dupX1();
            ga.swap();

            ga.visitMethodInsn(
              Opcodes.INVOKESPECIAL,
              "java/lang/RuntimeException",
              "<init>",
              "(Ljava/lang/Throwable;)V",
              false);

            ga.throwException();

            ga.visitMaxs(0, 0);
            ga.visitEnd();
          }
        }
      }
    }
  }

  private void wrapValidateMirror(ClassVisitor cv, String proxySlashClassName, String methodName) {
    // Access 0 makes the generated override package-private.
    GeneratorAdapter ga = new GeneratorAdapter(
      0,
      new Method(methodName, "(Lcom/sun/jdi/Mirror;)V"),
      null,
      null,
      cv);
    ga.visitCode();

    Label tryStart = new Label();
    Label tryEnd = new Label();
    Label catchStart = new Label();
    ga.visitTryCatchBlock(
      tryStart,
      tryEnd,
      catchStart,
      "com/sun/jdi/VMMismatchException");

    ga.visitLabel(tryStart);

    ga.loadThis();
    ga.loadArgs();
    // INVOKESPECIAL calls the underlying class's own implementation directly, so the override does
    // not call itself again.
    ga.visitMethodInsn(
      Opcodes.INVOKESPECIAL,
      underlyingClass.getName().replace(".", "/"),
      methodName,
      "(Lcom/sun/jdi/Mirror;)V",
      false);

    ga.visitLabel(tryEnd);
    ga.returnValue();

    ga.visitLabel(catchStart);
    // Slot 0 holds this and slot 1 the Mirror argument, so slot 2 is the first free local for the
    // caught exception.
    ga.storeLocal(2, Type.getType("Lcom/sun/jdi/VMMismatchException;"));
    ga.loadThis();
    ga.visitFieldInsn(
      Opcodes.GETFIELD,
      proxySlashClassName,
      "__vmMismatchHandler",
      "Ljava/util/function/Consumer;");
    ga.loadLocal(2);
    ga.visitMethodInsn(
      Opcodes.INVOKEINTERFACE,
      "java/util/function/Consumer",
      "accept",
      "(Ljava/lang/Object;)V",
      true);
    // The mismatch is handed to the handler and the method then returns normally, so callers never
    // see the exception.
    ga.returnValue();

    ga.visitMaxs(0, 0);
    ga.visitEnd();
  }

  private void setWrapperSpecializer(Object proxy, Object wrapperSpecializer)
    throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    java.lang.reflect.Method setWrapperSpecializer = proxy.getClass().getDeclaredMethod("__setWrapperSpecializer",
      Object.class);
    // Looked up by reflection because the setter exists only in the generated class.
    setWrapperSpecializer.invoke(proxy, wrapperSpecializer);
  }

  private void setVmMismatchHandler(Object proxy) {
    try {
      Field vmMismatchHandlerField = proxy.getClass().getDeclaredField("__vmMismatchHandler");
      // Field.set fails if the registered handler is not a Consumer; that failure is rethrown
      // inside a RuntimeException.
      vmMismatchHandlerField.set(proxy, vmMismatchHandler);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void genSetWrapperSpecializer(ClassWriter cv, String proxySlashClassName) {
    GeneratorAdapter ga = new GeneratorAdapter(
      Opcodes.ACC_PUBLIC,
      new Method("__setWrapperSpecializer", "(Ljava/lang/Object;)V"),
      null,
      null,
      cv);
    ga.visitCode();
    ga.loadThis();
    ga.loadArgs();
    ga.visitFieldInsn(Opcodes.PUTFIELD, proxySlashClassName, "__wrapperSpecializer", "Ljava/lang/Object;");
    ga.returnValue();
    ga.visitMaxs(0, 0);
    ga.visitEnd();
  }


  private static void loadArgClassArray(GeneratorAdapter ga, Type... types) {
    // For argument types (int, String) this leaves new Class[]{int.class, String.class} on the
    // stack; push(Type) emits a class literal for each entry.
    ga.push(types.length);
    ga.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Class");
    for (int i = 0; i < types.length; i++) {
      ga.dup();
      ga.push(i);
      ga.push(types[i]);
      ga.visitInsn(Opcodes.AASTORE);
    }
  }
}
