/*
 * Adds three generated methods to the proxy class that DefaultFactory builds for a
 * VirtualMachineImpl subclass. state and objectMirror run the VirtualMachineImpl implementations
 * directly on the proxy through invokespecial. objectMirror then passes each mirror it gets, along
 * with the proxy's __wrapper field, to a private static helper. That helper reflectively calls the
 * wrapper's own wrapObjectReference(ObjectReference) and returns its result as the mirror.
 */
package com.talnolio.jdi.proxy;

import com.talnolio.jrebel.bundled.org.objectweb.asm.ClassWriter;
import com.talnolio.jrebel.bundled.org.objectweb.asm.Label;
import com.talnolio.jrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.jrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.jrebel.bundled.org.objectweb.asm.Type;
import com.talnolio.jrebel.bundled.org.objectweb.asm.commons.GeneratorAdapter;

class SunVirtualMachineProxyFactory extends DefaultFactory {

  public SunVirtualMachineProxyFactory(Class<?> underlyingClass, Class<?> wrapperClass) {
    super(underlyingClass, wrapperClass);
  }

  @Override
  protected void processProxyClass(ClassWriter cv, String proxyClassName) {
    super.processProxyClass(cv, proxyClassName);
    MethodVisitor stateMv = cv.visitMethod(0, "state", "()Lcom/sun/tools/jdi/VMState;", null, null);
    GeneratorAdapter stateGa = new GeneratorAdapter(stateMv, 0, "state", "()Lcom/sun/tools/jdi/VMState;");
    stateGa.visitCode();
    Label stateLabel = new Label();
    stateGa.visitLabel(stateLabel);
    stateGa.visitLineNumber(60000, stateLabel);
    stateGa.loadThis();
    // invokespecial runs the VirtualMachineImpl body even if a class in between overrides state,
    // and the verifier requires the proxy to be a subclass of VirtualMachineImpl.
    stateGa.visitMethodInsn(Opcodes.INVOKESPECIAL,
                            "com/sun/tools/jdi/VirtualMachineImpl",
                            "state",
                            "()Lcom/sun/tools/jdi/VMState;",
                            false);
    stateGa.returnValue();

    stateGa.visitMaxs(0, 0);
    stateGa.visitEnd();

    // The helper takes the wrapper and a reference and returns Object; its locals are 0 for the
    // wrapper, 1 for the reference and 2 for the looked-up Method.
    MethodVisitor wrapMv = cv.visitMethod(Opcodes.ACC_PRIVATE + Opcodes.ACC_STATIC,
                                          "wrapObjectReference",
                                          "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
                                          null,
                                          null);
    wrapMv.visitCode();

    wrapMv.visitVarInsn(Opcodes.ALOAD, 0); // wrapper object
    wrapMv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
    // getDeclaredMethod searches only the wrapper's exact runtime class, so that class must itself
    // declare wrapObjectReference taking an ObjectReference; otherwise NoSuchMethodException
    // escapes from this generated method, which declares no exceptions.
    wrapMv.visitLdcInsn("wrapObjectReference");
    wrapMv.visitInsn(Opcodes.ICONST_1);
    wrapMv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Class");
    wrapMv.visitInsn(Opcodes.DUP);
    wrapMv.visitInsn(Opcodes.ICONST_0);
    wrapMv.visitLdcInsn(Type.getType("Lcom/sun/jdi/ObjectReference;")); // parameter type
    wrapMv.visitInsn(Opcodes.AASTORE);
    wrapMv.visitMethodInsn(
      Opcodes.INVOKEVIRTUAL,
      "java/lang/Class",
      "getDeclaredMethod",
      "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;",
      false);

    wrapMv.visitVarInsn(Opcodes.ASTORE, 2);
    wrapMv.visitVarInsn(Opcodes.ALOAD, 2);
    wrapMv.visitInsn(Opcodes.ICONST_1);
    wrapMv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Method", "setAccessible", "(Z)V", false);

    wrapMv.visitVarInsn(Opcodes.ALOAD, 2);
    wrapMv.visitVarInsn(Opcodes.ALOAD, 0); // receiver: wrapper object (first argument)
    wrapMv.visitInsn(Opcodes.ICONST_1);
    wrapMv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
    wrapMv.visitInsn(Opcodes.DUP);
    wrapMv.visitInsn(Opcodes.ICONST_0);
    wrapMv.visitVarInsn(Opcodes.ALOAD, 1); // object reference (second argument)
    wrapMv.visitInsn(Opcodes.AASTORE);

    wrapMv.visitMethodInsn(
      Opcodes.INVOKEVIRTUAL,
      "java/lang/reflect/Method",
      "invoke",
      "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;",
      false);

    // An exception thrown by the wrapper's method arrives wrapped in InvocationTargetException.
    wrapMv.visitInsn(Opcodes.ARETURN);

    wrapMv.visitMaxs(0, 0);
    wrapMv.visitEnd();

    String internalClassName = proxyClassName.replace('.', '/');
    // The wrapper class must directly implement at least one interface; its first interface is
    // taken as the declared type of __wrapper, and the GETFIELD below fails to link if that does
    // not match the field's type.
    String targetTypeName =
      Type.getInternalName(wrapperClass
                                   .getInterfaces()[0]);
    MethodVisitor objectMirrorMv = cv.visitMethod(0,
                                                  "objectMirror",
                                                  "(JI)Lcom/sun/tools/jdi/ObjectReferenceImpl;",
                                                  null,
                                                  null);

    GeneratorAdapter objectMirrorGa = new GeneratorAdapter(objectMirrorMv,
                                                           0,
                                                           "objectMirror",
                                                           "(JI)Lcom/sun/tools/jdi/ObjectReferenceImpl;");
    objectMirrorGa.visitCode();
    Label objectMirrorLabel = new Label();
    objectMirrorGa.visitLabel(objectMirrorLabel);
    objectMirrorGa.visitLineNumber(60000, objectMirrorLabel);
    objectMirrorGa.loadThis();
    // The stack then holds the wrapper, this, the long and the int arguments, so the wrapper
    // already sits beneath the returned mirror when wrapObjectReference is called.
    objectMirrorGa.visitFieldInsn(
      Opcodes.GETFIELD,
      internalClassName,
      "__wrapper",
      "L" + targetTypeName + ";");
    objectMirrorGa.loadThis();
    objectMirrorGa.loadArgs();
    objectMirrorGa.visitMethodInsn(
      Opcodes.INVOKESPECIAL,
      "com/sun/tools/jdi/VirtualMachineImpl",
      "objectMirror",
      "(JI)Lcom/sun/tools/jdi/ObjectReferenceImpl;",
      false);

    // Consumes the wrapper and the mirror from VirtualMachineImpl.objectMirror; the CHECKCAST
    // throws ClassCastException if the wrapper returns a non-null value that is not an
    // ObjectReferenceImpl.
    objectMirrorGa.visitMethodInsn(
      Opcodes.INVOKESTATIC,
      internalClassName,
      "wrapObjectReference",
      "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
      false);
    objectMirrorGa.visitTypeInsn(Opcodes.CHECKCAST, "com/sun/tools/jdi/ObjectReferenceImpl");
    objectMirrorGa.returnValue();

    objectMirrorGa.visitMaxs(0, 0);
    objectMirrorGa.visitEnd();
  }
}
