/*
 * Base wrapper for JDI fields and methods. Most accessors pass straight through, and modifier
 * tests are computed from the access flags returned by modifiers(). declaringType may swap the
 * declaring type for jrVirtualMachine().proxyType before wrapping it.
 */
package com.talnolio.jdi;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.TypeComponent;
import com.talnolio.jdi.util.Configuration;

import java.lang.reflect.Modifier;

public abstract class JRTypeComponent extends JRMirror implements TypeComponent {

  /**
   * These are access flag bits as laid down by the class file format. Only ACC_SYNTHETIC is read
   * within this class.
   */
  protected static final int ACC_SYNTHETIC = 0x1000;
  protected static final int ACC_ENUM      = 0x4000;
  protected static final int ACC_BRIDGE    = 0x0040;
  protected static final int ACC_VARARGS   = 0x0080;

  public JRTypeComponent(JRVirtualMachine virtualMachine, TypeComponent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public TypeComponent underlying() {
    return (TypeComponent) super.underlying();
  }
  
  @Override
  public ReferenceType declaringType() {
    ReferenceType type = underlying().declaringType();
    // With dontExposeVersionedTypes enabled, callers see the proxy type. The exception is when
    // calledFromIntellijBytecodeUtils matches its one caller, which gets the type unchanged.
    if (Configuration.getInstance().dontExposeVersionedTypes() && !calledFromIntellijBytecodeUtils()) {
      type = jrVirtualMachine().proxyType(type);
    }
    return JRWrapper.wrap(jrVirtualMachine(), type);
  }

  @Override
  public int modifiers() {
    return underlying().modifiers();
  }

  
  @Override
  public String name() {
    return underlying().name();
  }

  @Override
  public String signature() {
    return underlying().signature();
  }

  @Override
  public String genericSignature() {
    return underlying().genericSignature();
  }

  @Override
  public boolean isFinal() {
    return Modifier.isFinal(modifiers());
  }

  @Override
  public boolean isPackagePrivate() {
    // A component counts as package-private when none of the three access bits is set, since that
    // case has no flag of its own.
    return !(isPublic() || isPrivate() || isProtected());
  }

  @Override
  public boolean isPrivate() {
    return Modifier.isPrivate(modifiers());
  }

  @Override
  public boolean isProtected() {
    return Modifier.isProtected(modifiers());
  }

  @Override
  public boolean isPublic() {
    return Modifier.isPublic(modifiers());
  }

  @Override
  public boolean isStatic() {
    return Modifier.isStatic(modifiers());
  }

  @Override
  public boolean isSynthetic() {
    return (modifiers() & ACC_SYNTHETIC) != 0;
  }

  /**
   * Returns true when running in IntelliJ IDEA and called from its MethodBytecodeUtil,
   * in which case the original reference type is returned instead of the proxy type.
   */
  private boolean calledFromIntellijBytecodeUtils() {
    // IDE type 4 is IntelliJ IDEA
    boolean isIdea = Configuration.getInstance().getIDEType() == 4;
    if (isIdea) {
      // Index 0 is this method and index 1 is declaringType, so index 4 lies three calls above
      // declaringType. The match depends on that exact call depth.
      Throwable t =  new Throwable();
      return "com.intellij.debugger.jdi.MethodBytecodeUtil".equals(t.getStackTrace()[4].getClassName());
    }
    return false;
  }
}
