/*
 * Wraps a JDI Field and can override its modifiers. It also records a proxy field and whether the
 * declaring class name is versioned according to RebelConventions. Signatures and type names are
 * rewritten through TypeUtil and RebelConventions. type() and compareTo convert between wrapped
 * and underlying mirrors.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Field;
import com.sun.jdi.Type;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.TypeUtil;

import java.lang.reflect.Modifier;

public class JRField extends JRTypeComponent implements Field {

  /**
   * This form leaves hasModifiers and isVersioned false and proxyField null, so modifiers() falls
   * back to the underlying field.
   */
  public JRField(JRVirtualMachine virtualMachine, Field underlying) {
    super(virtualMachine, underlying);
  }

  private int     modifiers;
  private boolean hasModifiers;
  private Field   proxyField;
  private boolean isVersioned;

  public JRField(JRVirtualMachine virtualMachine, Field underlying, Field proxyField, int modifiers) {
    super(virtualMachine, underlying);
    // Modifiers given here replace the underlying field's modifiers in every modifier query below,
    // including isEnumConstant, isTransient and isVolatile.
    this.hasModifiers = true;
    this.isVersioned = RebelConventions.isVersionedClassName(underlying.declaringType().name());
    this.proxyField = proxyField;
    this.modifiers = modifiers;
  }

  @Override
  public Field underlying() {
    return (Field) super.underlying();
  }

  // Field
  public int modifiers() {
    if (hasModifiers) {
      return modifiers;
    }
    return underlying().modifiers();
  }

  public String signature() {
    return TypeUtil.fixTypeDesc(super.signature());
  }

  public String genericSignature() {
    return TypeUtil.fixGenericSig(super.genericSignature(), true);
  }

  public boolean isVersionedField() {
    return isVersioned;
  }

  public Field proxyField() {
    return proxyField;
  }

  public boolean isEnumConstant() {
    // 0x4000 is the class file ACC_ENUM access flag, tested against whichever modifiers
    // modifiers() picks.
    return (0x4000 & modifiers()) != 0;
  }

  public boolean isTransient() {
    return Modifier.isTransient(modifiers());
  }

  public boolean isVolatile() {
    return Modifier.isVolatile(modifiers());
  }

  public Type type() throws ClassNotLoadedException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().type());
  }

  public String typeName() {
    // The type name passes through RebelConventions.originalClassName, so callers get that mapped
    // name rather than the raw underlying one.
    String name = underlying().typeName();
    return RebelConventions.originalClassName(name);
  }

  // Comparable
  public int compareTo(Field o) {
    return underlying().compareTo((Field) JRWrapper.unwrap(o));
  }

}
