/*
 * Wraps a JDI Method so callers see adjusted signatures, modifiers and locations, while most
 * queries go straight to the underlying method. Name, raw signature and a versioned flag are read
 * once at construction. Modifiers can be fixed by the four-argument constructor, and every
 * modifier-based predicate reads modifiers(), so an override changes them all together. Returned
 * types, locations and variables are rewrapped through JRWrapper against the same
 * JRVirtualMachine.
 */
package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.Type;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.TypeUtil;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class JRMethod extends JRTypeComponent implements Method {

  private final String name;
  private final String signature;
  private final boolean isVersioned;
  private int modifiers;
  /**
   * True only when the four-argument constructor ran; modifiers() then returns the stored value,
   * even zero, instead of asking the underlying method.
   */
  private boolean hasModifiers;
  /**
   * Stays null for methods built with the two-argument constructor.
   */
  private Method proxyMethod;

  public JRMethod(JRVirtualMachine virtualMachine, Method underlying) {
    super(virtualMachine, underlying);
    String className = underlying().declaringType().name();
    isVersioned = RebelConventions.isVersionedClassName(className);
    name = underlying().name();
    signature = underlying().signature();
  }

  public JRMethod(JRVirtualMachine virtualMachine, Method underlying, Method proxyMethod, int modifiers) {
    this(virtualMachine, underlying);
    hasModifiers = true;
    this.proxyMethod = proxyMethod;
    this.modifiers = modifiers;
  }

  public String name() {
    return name;
  }

  public String signature() {
    return TypeUtil.fixMethodDesc(signature);
  }

  public String genericSignature() {
    return TypeUtil.fixMethodGenericSig(super.genericSignature());
  }

  public int modifiers() {
    return hasModifiers ? modifiers : underlying().modifiers();
  }

  public boolean isVersionedMethod() {
    return isVersioned;
  }

  public Method proxyMethod() {
    return proxyMethod;
  }

  @Override
  public Method underlying() {
    return (Method)super.underlying();
  }

  public int compareTo(Method o) {
    // Unwraps the other method so the comparison runs between two underlying mirrors.
    return underlying().compareTo((Method)JRWrapper.unwrap(o));
  }

  public List<Location> allLineLocations() throws AbsentInformationException {
    // Line locations pass through the StackFrameUtil filter before wrapping, as in the
    // null-stratum case of the two-argument overload.
    return JRWrapper.wrapLocations(jrVirtualMachine(), StackFrameUtil.filterJRebelledStringNumbers(underlying().allLineLocations()));
  }

  public List<Location> allLineLocations(String stratum, String sourceName) throws AbsentInformationException {
    List<Location> locations = underlying().allLineLocations(stratum, sourceName);
    // Filtering applies only when no stratum is named; with an explicit stratum the underlying
    // locations are only wrapped.
    if (stratum == null) {
      locations = StackFrameUtil.filterJRebelledStringNumbers(locations);
    }
    return JRWrapper.wrapLocations(jrVirtualMachine(), locations);
  }

  public List<String> argumentTypeNames() {
    // Copied into a new ArrayList so each name can be replaced in place without touching the list
    // the underlying method returned.
    List<String> names = new ArrayList<String>(underlying().argumentTypeNames());
    for (int i = 0; i < names.size(); i++) {
      names.set(i, RebelConventions.originalClassName(names.get(i)));
    }
    return names;
  }

  public List<Type> argumentTypes() throws ClassNotLoadedException {
    return JRWrapper.wrapTypes(jrVirtualMachine(), underlying().argumentTypes());
  }

  public List<LocalVariable> arguments() throws AbsentInformationException {
    return JRWrapper.wrapLocalVariables(jrVirtualMachine(), underlying().arguments());
  }

  public byte[] bytecodes() {
    return underlying().bytecodes();
  }

  public boolean isAbstract() {
    return Modifier.isAbstract(modifiers());
  }

  public boolean isDefault() {
    // A method counts as default when its declaring type is an interface and it is not abstract,
    // static or private; public-only modifiers 0x0001 give true, while adding abstract 0x0400
    // gives false.
    return !Modifier.isAbstract(modifiers()) && !Modifier.isStatic(modifiers())
        && !Modifier.isPrivate(modifiers()) && declaringType() instanceof InterfaceType;
  }

  public boolean isBridge() {
    // 0x0040 is the class-file ACC_BRIDGE flag, so modifiers 0x1041 give true.
    return (0x00000040 & modifiers()) != 0;
  }

  public boolean isConstructor() {
    return underlying().isConstructor();
  }

  public boolean isNative() {
    return Modifier.isNative(modifiers());
  }

  public boolean isObsolete() {
    return underlying().isObsolete();
  }

  public boolean isStaticInitializer() {
    return underlying().isStaticInitializer();
  }

  public boolean isSynchronized() {
    return Modifier.isSynchronized(modifiers());
  }

  public boolean isVarArgs() {
    // 0x0080 is the class-file ACC_VARARGS flag, so modifiers 0x0081 give true.
    return (0x00000080 & modifiers()) != 0;
  }

  public Location location() {
    // Unlike locationOfCodeIndex, the start location is first adjusted by
    // StackFrameUtil.findFirstNonGeneratedLocation.
    return JRWrapper.wrap(jrVirtualMachine(), StackFrameUtil.findFirstNonGeneratedLocation(underlying().location()));
  }

  public Location locationOfCodeIndex(long codeIndex) {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().locationOfCodeIndex(codeIndex));
  }

  public List<Location> locationsOfLine(int lineNumber) throws AbsentInformationException {
    return JRWrapper.wrapLocations(jrVirtualMachine(), underlying().locationsOfLine(lineNumber));
  }

  public List<Location> locationsOfLine(String stratum, String sourceName, int lineNumber) throws AbsentInformationException {
    return JRWrapper.wrapLocations(jrVirtualMachine(), underlying().locationsOfLine(stratum, sourceName, lineNumber));
  }

  public Type returnType() throws ClassNotLoadedException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().returnType());
  }

  public String returnTypeName() {
    return underlying().returnTypeName();
  }

  public List<LocalVariable> variables() throws AbsentInformationException {
    return JRWrapper.wrapLocalVariables(jrVirtualMachine(), underlying().variables());
  }

  public List<LocalVariable> variablesByName(String name) throws AbsentInformationException {
    return JRWrapper.wrapLocalVariables(jrVirtualMachine(), underlying().variablesByName(name));
  }

}
