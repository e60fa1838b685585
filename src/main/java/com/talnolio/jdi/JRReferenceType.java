/*
 * Presents a debugger-side view of a loaded class that hides members and versions added when
 * classes are reloaded at runtime. Most ReferenceType calls either delegate to the wrapped type
 * from underlying() or to the VM's current type from underlyingType(), and results are wrapped
 * through JRWrapper. When configuration turns on field or method handling, member lists are
 * rebuilt from lazily cached own members plus interfaces and superclass, skipping names matched by
 * RebelConventions. Static field reads can be routed through the DebuggerIntegration once the VM
 * has reloaded. Every flag accessor calls init() first, so the configuration is read once per
 * instance.
 */
package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.StopWatch;
import com.talnolio.jdi.util.StopWatchImpl;
import com.talnolio.jdi.util.TypeUtil;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public abstract class JRReferenceType extends JRType implements ReferenceType {
  private static final Logger log = Logger.getLogger("rt");

  /**
   * These flags are written only inside init(); for array types they stay false, so arrays always
   * take the plain delegating branches below.
   */
  private boolean changeFields;
  private boolean changeMethods;
  private boolean changeFieldAccess;
  private boolean changeMethodAccess;
  private boolean initialized;
  /**
   * When non-null, name() returns it unchanged instead of deriving a name from the wrapped type.
   */
  private final String fakeName;

  /**
   * Lazily filled member caches; null means not yet computed. They can also be read or replaced
   * from outside through the get/set cache methods.
   */
  private volatile List<Field> fields;
  private volatile List<Method> methods;

  public JRReferenceType(JRVirtualMachine virtualMachine, ReferenceType underlying, String fakeName) {
    super(virtualMachine, underlying);
    this.fakeName = fakeName;
  }

  public JRReferenceType(JRVirtualMachine virtualMachine, ReferenceType underlying) {
    this(virtualMachine, underlying, null);
  }

  /**
   * Synchronized and guarded by initialized, so the configuration and isReloadableType are
   * consulted only on the first call. Field access changes additionally require the class to be
   * reloadable, while method access follows the configuration alone.
   */
  private synchronized void init() {
    if (!initialized) {
      boolean isArrayType = underlying() instanceof ArrayType;

      if (!isArrayType) {
        boolean reloadableClass = jrVirtualMachine().isReloadableType(underlying());
        changeFields = Configuration.getInstance().handleFields();
        changeMethods = Configuration.getInstance().handleMethods();
        changeFieldAccess = Configuration.getInstance().handleFields() && reloadableClass;
        changeMethodAccess = Configuration.getInstance().handleMethods();
      }

      initialized = true;
    }
  }

  public String name() {
    if (fakeName != null) {
      return fakeName;
    } else {
      return RebelConventions.originalClassName(super.name());
    }
  }

  public String toString() {
    // When the wrapped object's class is in an org.eclipse package, the derived name is returned
    // instead; any exception from name() falls through to the wrapped type's own text.
    if (underlying().getClass().getName().startsWith("org.eclipse")) {
      try {
        return name();
      } catch (Exception ex) {
      }
    }
    return underlying().toString();
  }

  public String signature() {
    return TypeUtil.fixTypeDesc(super.signature());
  }

  public boolean changeFields() {
    init();
    return changeFields;
  }

  public boolean changeMethods() {
    init();
    return changeMethods;
  }

  /**
   * Unlike the other flags, this one also checks hasReloaded() on every call, so it can turn true
   * later in the session after a reload happens.
   */
  protected boolean changeFieldAccess() {
    init();
    return changeFieldAccess && jrVirtualMachine().hasReloaded();
  }

  protected boolean changeMethodAccess() {
    init();
    return changeMethodAccess;
  }

  /**
   * Asks the VM for the current type corresponding to the wrapped one. Modifiers, generic
   * signature, strata and the class object are read from it, while preparation, verification,
   * sources and line data come from the wrapped type itself.
   */
  public ReferenceType underlyingType() {
    return jrVirtualMachine().getCurrentType(underlying());
  }

  /**
   * Type used by getValuesRebel to read fields that are not declared in versioned classes; it is
   * the wrapped type unless a subclass returns another.
   */
  protected ReferenceType proxyType() {
    return underlying();
  }

  public ReferenceType underlying() {
    return (ReferenceType)super.underlying();
  }

  /**
   * Same pattern for each member query: the filtered, cached view when field handling is on,
   * otherwise the wrapped type's answer wrapped as is.
   */
  public List<Field> allFields() {
    if (changeFields()) {
      return _allFields();
    } else {
      return JRWrapper.wrapFields(jrVirtualMachine(), underlying().allFields());
    }
  }

  public Field fieldByName(String name) {
    if (changeFields()) {
      return _fieldByName(name);
    } else {
      return JRWrapper.wrap(jrVirtualMachine(), underlying().fieldByName(name));
    }
  }

  public List<Field> fields() {
    if (changeFields()) {
      return _fields();
    } else {
      return JRWrapper.wrapFields(jrVirtualMachine(), underlying().fields());
    }
  }

  public List<Field> visibleFields() {
    if (changeFields()) {
      return _visibleFields();
    } else {
      return JRWrapper.wrapFields(jrVirtualMachine(), underlying().visibleFields());
    }
  }

  public List<Location> allLineLocations() throws AbsentInformationException {
    return allLineLocations(jrVirtualMachine().getDefaultStratum(), null);
  }

  /**
   * Filtering runs only when stratum is null; the no-argument overload passes the VM's default
   * stratum, so it is filtered only if that default is null.
   */
  public List<Location> allLineLocations(String stratum, String sourceName) throws AbsentInformationException {
    List<Location> locations = underlying().allLineLocations(stratum, sourceName);
    if (stratum == null) {
      locations = StackFrameUtil.filterJRebelledStringNumbers(locations);
    }
    return JRWrapper.wrapLocations(jrVirtualMachine(), locations);
  }

  public List<Location> locationsOfLine(int lineNumber) throws AbsentInformationException {
    return locationsOfLine(jrVirtualMachine().getDefaultStratum(), null, lineNumber);
  }

  public List<Location> locationsOfLine(String stratum, String sourceName, int lineNumber) throws AbsentInformationException {
    return JRWrapper.wrapLocations(jrVirtualMachine(), underlying().locationsOfLine(stratum, sourceName, lineNumber));
  }

  public List<String> availableStrata() {
    return underlyingType().availableStrata();
  }

  public ClassLoaderReference classLoader() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().classLoader());
  }

  public ClassObjectReference classObject() {
    return JRWrapper.wrap(jrVirtualMachine(), underlyingType().classObject());
  }

  /**
   * The other type is unwrapped first so both sides of the comparison are raw JDI types.
   */
  public int compareTo(ReferenceType o) {
    return underlying().compareTo((ReferenceType)JRWrapper.unwrap(o));
  }

  public String defaultStratum() {
    return underlying().defaultStratum();
  }

  public boolean failedToInitialize() {
    return underlying().failedToInitialize();
  }

  @SuppressWarnings(value = "deprecation")
  public Value getValue(Field field) {
    // Goes through getValues with a one-element list and looks the field up in the rewrapped
    // result map.
    if (changeFieldAccess()) {
      return (Value)getValues(Arrays.asList(field)).get(field);
    } else {
      return JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(JRWrapper.unwrap(field)));
    }
  }

  /**
   * With field access changes on and a DebuggerIntegration present, each unwrapped field is read
   * one by one with a null object; otherwise the wrapped type reads them in one batch. If the
   * integration is null, the batch path is used even when changes are on.
   */
  @SuppressWarnings(value = "deprecation")
  public Map<Field, Value> getValues(List<? extends Field> fields) {
    StopWatch sw = StopWatchImpl.create("JRReferenceType#getValues");
    try {
      Map<Field, Value> map = new HashMap<Field, Value>();

      DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
      if (changeFieldAccess() && di != null) {
        List<Field> unwrapped = (List)JRWrapper.unwrapFields(fields);
        for (Field f : unwrapped) {
          Value v = di.getFieldValue(null, f);
          map.put(f, v);
        }
      } else {
        map.putAll(underlying().getValues((List)JRWrapper.unwrapFields(fields)));
      }

      // Keys and values are both rewrapped so callers only ever see wrapper objects.
      Map<Field, Value> result = new HashMap<Field, Value>();
      for (Map.Entry<Field, Value> e : map.entrySet()) {
        result.put((Field)JRWrapper.wrap(jrVirtualMachine(), e.getKey()), (Value)JRWrapper.wrap(jrVirtualMachine(), e.getValue()));
      }

      return result;
    } finally {
      sw.stop();
    }
  }

  /**
   * Like getValues, but splits fields by whether their declaring type has a versioned name.
   */
  public Map<Field, Value> getValuesRebel(List<? extends Field> fields) {
    Map<Field, Value> map = new HashMap<Field, Value>();
    if (changeFieldAccess()) {
      // As used below, the keys are the fields actually queried and the values are the fields
      // reported back, so every result is keyed by its mapped field rather than by the queried
      // one.
      Map<Field, Field> targetFields = VmUtil.getTargetFields(fields);

      List<Field> unwrapped = new ArrayList<Field>(targetFields.keySet());

      List<Field> proxyFields = new ArrayList<Field>();
      List<Field> verFields = new ArrayList<Field>();
      for (Field f : unwrapped) {
        if (RebelConventions.isVersionedClassName(f.declaringType().name())) {
          verFields.add(f);
        } else {
          proxyFields.add(f);
        }
      }

      // Non-versioned fields are read in one batch from proxyType().
      Map<Field, Value> tmp = proxyType().getValues(proxyFields);
      for (Map.Entry<Field, Value> e : tmp.entrySet()) {
        map.put(targetFields.get(e.getKey()), e.getValue());
      }

      DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
      // Fields of versioned types are read only through the integration; when it is null they are
      // simply missing from the result.
      if (di != null) {
        for (Field f : verFields) {
          Value v = di.getFieldValue(null, f);
          map.put(targetFields.get(f), v);
        }
      }
    } else {
      map.putAll((Map)underlying().getValues(JRWrapper.unwrapFields(fields)));
    }

    Map<Field, Value> result = new HashMap<Field, Value>();
    for (Map.Entry<Field, Value> e : map.entrySet()) {
      result.put((Field)JRWrapper.wrap(jrVirtualMachine(), e.getKey()), (Value)JRWrapper.wrap(jrVirtualMachine(), e.getValue()));
    }

    return result;
  }

  public String genericSignature() {
    return TypeUtil.fixGenericSig(underlyingType().genericSignature(), false);
  }

  public int modifiers() {
    return underlyingType().modifiers();
  }

  public boolean isAbstract() {
    return underlyingType().isAbstract();
  }

  public boolean isFinal() {
    return underlyingType().isFinal();
  }

  public boolean isInitialized() {
    return underlying().isInitialized();
  }

  public boolean isPackagePrivate() {
    return underlyingType().isPackagePrivate();
  }

  public boolean isPrepared() {
    return underlying().isPrepared();
  }

  public boolean isPrivate() {
    return underlyingType().isPrivate();
  }

  public boolean isProtected() {
    return underlyingType().isProtected();
  }

  public boolean isPublic() {
    return underlyingType().isPublic();
  }

  public boolean isStatic() {
    return underlyingType().isStatic();
  }

  public boolean isVerified() {
    return underlying().isVerified();
  }

  public List<Method> allMethods() {
    if (changeMethods()) {
      return _allMethods();
    } else {
      return JRWrapper.wrapMethods(jrVirtualMachine(), underlying().allMethods());
    }
  }

  public List<Method> methods() {
    if (changeMethods()) {
      return _methods();
    } else {
      return JRWrapper.wrapMethods(jrVirtualMachine(), underlying().methods());
    }
  }

  public List<Method> methodsByName(String name, String signature) {
    if (changeMethods()) {
      return _methodsByName(name, signature);
    } else {
      return JRWrapper.wrapMethods(jrVirtualMachine(), underlying().methodsByName(name, signature));
    }
  }

  public List<Method> methodsByName(String name) {
    if (changeMethods()) {
      return _methodsByName(name);
    } else {
      return JRWrapper.wrapMethods(jrVirtualMachine(), underlying().methodsByName(name));
    }
  }

  public List<Method> visibleMethods() {
    if (changeMethods()) {
      return _visibleMethods();
    } else {
      return JRWrapper.wrapMethods(jrVirtualMachine(), underlying().visibleMethods());
    }
  }

  /**
   * Scans every class loaded in the VM by name prefix, so deeper nesting such as Outer$A$B also
   * matches Outer.
   */
  public List<ReferenceType> nestedTypes() {
    StopWatch sw = StopWatchImpl.create("JRReferenceType#nestedTypes");
    try {
      List<ReferenceType> allTypes = jrVirtualMachine().underlying().allClasses();
      // For a non-versioned type, any loaded class named with this name plus "$" is kept unless
      // its own name is versioned.
      if (!RebelConventions.isVersionedClassName(underlying().name())) {
        List<ReferenceType> result = new ArrayList<ReferenceType>();
        for (ReferenceType rt : allTypes) {
          if (rt.name().startsWith(underlying().name() + "$")) {
            if (!RebelConventions.isVersionedClassName(rt.name())) {
              result.add(rt);
            }
          }
        }
        return JRWrapper.wrapReferenceTypes(jrVirtualMachine(), result);
      }

      List<ReferenceType> filtered = new ArrayList<ReferenceType>();
      // For a versioned type the prefix uses the original class name, and types whose original
      // name equals it are skipped, so other versions of this same class are not reported as
      // nested; the VM's latestTypes then shapes the final list.
      String originalClassName = RebelConventions.originalClassName(underlying().name());
      for (ReferenceType rt : allTypes) {
        if (rt.name().startsWith(originalClassName + "$")) {
          if (!RebelConventions.originalClassName(rt.name()).equals(originalClassName)) {
            filtered.add(rt);
          }
        }
      }
      return jrVirtualMachine().latestTypes(filtered);
    } finally {
      sw.stop();
    }
  }

  public String sourceDebugExtension() throws AbsentInformationException {
    return underlying().sourceDebugExtension();
  }

  public String sourceName() throws AbsentInformationException {
    return underlying().sourceName();
  }

  public List<String> sourceNames(String stratum) throws AbsentInformationException {
    return underlying().sourceNames(stratum);
  }

  public List<String> sourcePaths(String stratum) throws AbsentInformationException {
    return underlying().sourcePaths(stratum);
  }

  public byte[] constantPool() {
    return underlying().constantPool();
  }

  public int constantPoolCount() {
    return underlying().constantPoolCount();
  }

  public List<ObjectReference> instances(long maxInstances) {
    return JRWrapper.wrapObjectReferences(jrVirtualMachine(), underlying().instances(maxInstances));
  }

  public int majorVersion() {
    return underlying().majorVersion();
  }

  public int minorVersion() {
    return underlying().minorVersion();
  }

  /**
   * First name wins: a field is added only if no earlier field had the same name, so the caller's
   * order decides which one hides the others.
   */
  private static void _addVisibleFields(List<Field> newFields, Set<String> names, List<Field> resultFields) {
    Iterator<Field> iter = newFields.iterator();
    while (iter.hasNext()) {
      Field field = iter.next();
      String name = field.name();
      if (!names.contains(name)) {
        resultFields.add(field);
        names.add(name);
      }
    }
  }

  /**
   * Relies on the concrete subclass implementing ClassType or InterfaceType; array types never
   * reach this because their flags keep field and method handling off.
   */
  private List<InterfaceType> _interfaces() {
    if (this instanceof ClassType)
      return ((ClassType)this).interfaces();
    else
      return ((InterfaceType)this).superinterfaces();
  }

  /**
   * Own fields are added first, then interface fields, then the superclass's, so an own field
   * hides inherited fields of the same name.
   */
  private List<Field> _visibleFields() {
    HashSet<String> fieldNames = new HashSet<String>();
    List<Field> visibleFields = new ArrayList<Field>();
    _addVisibleFields(_fields(), fieldNames, visibleFields);
    Iterator<InterfaceType> interfaces = _interfaces().iterator();
    while (interfaces.hasNext()) {
      InterfaceType inter = interfaces.next();
      _addVisibleFields(inter.visibleFields(), fieldNames, visibleFields);
    }

    if (this instanceof ClassType) {
      ClassType superclass = ((ClassType)this).superclass();
      if (superclass != null) {
        _addVisibleFields(superclass.visibleFields(), fieldNames, visibleFields);
      }
    }
    return visibleFields;
  }

  /**
   * Unlike the visible list, deduplication is by field equality, not by name, so same-named fields
   * from different types all stay, in order own, interfaces, superclass.
   */
  private List<Field> _allFields() {
    Set<Field> resultSet = new LinkedHashSet<Field>();
    resultSet.addAll(_fields());
    Iterator<InterfaceType> interfaces = _interfaces().iterator();
    while (interfaces.hasNext()) {
      InterfaceType inter = interfaces.next();
      resultSet.addAll(inter.allFields());
    }
    if (this instanceof ClassType) {
      ClassType superclass = ((ClassType)this).superclass();
      if (superclass != null) {
        resultSet.addAll(superclass.allFields());
      }
    }
    return new ArrayList<Field>(resultSet);
  }

  /**
   * Searches the visible list, so a hidden inherited field is never returned; returns null when
   * nothing matches.
   */
  private Field _fieldByName(String name) {
    Iterator<Field> iter = _visibleFields().iterator();
    while (iter.hasNext()) {
      Field field = iter.next();
      if (field.name().equals(name)) {
        return field;
      }
    }
    return null;
  }

  /**
   * Computed on first use and kept; later calls reuse the list until setFieldsCache replaces it.
   */
  private List<Field> _fields() {
    if (fields == null) {
      fields = __fields();
    }

    return fields;
  }

  /**
   * Returns null until the cache is first filled or set.
   */
  public List<Field> getFieldsCache() {
    return fields;
  }

  public void setFieldsCache(List<Field> fields) {
    this.fields = fields;
  }

  /**
   * Builds the own-field list from the current type, dropping names matched by isRebelMethodName
   * and dropping serialVersionUID whenever a field named "_jr$SID" is present.
   */
  private List<Field> __fields() {
    List<Field> fields = underlyingType().fields();
    List<Field> result = new ArrayList<Field>(fields.size());

    int i = 0;
    boolean generatedSVUID = false;
    int svuidIndex = -1;
    for (Field f : fields) {
      // The marker can appear before or after serialVersionUID, so it is noted here and both
      // orders are handled below.
      if ("_jr$SID".equals(f.name())) {
        generatedSVUID = true;
      }

      if (RebelConventions.isRebelMethodName(f.name())) {
        continue;
      }
      // If the marker was already seen the field is skipped directly; otherwise its position in
      // result is remembered in case the marker shows up later.
      if ("serialVersionUID".equals(f.name())) {
        if (generatedSVUID) {
          continue;
        }
        svuidIndex = i;
      }
      // i counts only fields actually added, so svuidIndex is a position in result, not in the
      // source list.
      i++;
      result.add(f);
    }
    // Example: source [serialVersionUID, x, _jr$SID] gives result [serialVersionUID, x] with
    // svuidIndex 0; remove(int) then leaves [x]. The int overload removes by position.
    if (generatedSVUID && svuidIndex != -1) { result.remove(svuidIndex); }
    return JRWrapper.wrapFields(jrVirtualMachine(), result);
  }

  /**
   * Deduplicates by name concatenated with signature, so overloads stay separate and an earlier
   * entry hides a later one with the same key.
   */
  private static void _addVisibleMethods(List<Method> inheritedMethods, Set<String> nameAndSignatures, List<Method> resultMethods) {
    Iterator<Method> iter = inheritedMethods.iterator();
    while (iter.hasNext()) {
      Method inheritedMethod = iter.next();
      if (!nameAndSignatures.contains(inheritedMethod.name() + inheritedMethod.signature())) {
        resultMethods.add(inheritedMethod);
        nameAndSignatures.add(inheritedMethod.name() + inheritedMethod.signature());
      }
    }
  }

  private List<Method> _visibleMethods() {
    Set<String> namesAndSignatures = new HashSet<String>();
    List<Method> visibleMethods = new ArrayList<Method>();
    // Own methods go in without any duplicate check and seed the key set, so they hide matching
    // inherited methods from interfaces and then the superclass.
    Iterator<Method> iter = _methods().iterator();
    while (iter.hasNext()) {
      Method method = iter.next();
      namesAndSignatures.add(method.name() + method.signature());
      visibleMethods.add(method);
    }
    Iterator<InterfaceType> interfaces = _interfaces().iterator();
    while (interfaces.hasNext()) {
      InterfaceType inter = interfaces.next();
      _addVisibleMethods(inter.visibleMethods(), namesAndSignatures, visibleMethods);
    }

    if (this instanceof ClassType) {
      ClassType superclass = ((ClassType)this).superclass();
      if (superclass != null) {
        _addVisibleMethods(superclass.visibleMethods(), namesAndSignatures, visibleMethods);
      }
    }
    return visibleMethods;
  }

  /**
   * Order here is own, superclass, interfaces, which differs from _allFields; duplicates are
   * removed by method equality.
   */
  private List<Method> _allMethods() {
    Set<Method> resultSet = new LinkedHashSet(_methods());
    if (this instanceof ClassType) {
      ClassType superclass = ((ClassType)this).superclass();
      if (superclass != null) {
        resultSet.addAll(superclass.allMethods());
      }
    }
    for (InterfaceType inter : _interfaces()) {
      resultSet.addAll(inter.allMethods());
    }
    return new ArrayList<Method>(resultSet);
  }

  /**
   * Works on the visible list, so inherited methods hidden by an own method with the same name and
   * signature are excluded.
   */
  private List<Method> _methodsByName(String name) {
    List<Method> elements = new ArrayList<Method>();
    Iterator<Method> iter = _visibleMethods().iterator();
    while (iter.hasNext()) {
      Method method = iter.next();
      if (method.name().equals(name)) {
        elements.add(method);
      }
    }
    return elements;
  }

   private List<Method> _methodsByName(String name, String signature) {
     List<Method> elements = new ArrayList<Method>();
     Iterator<Method> iter = _visibleMethods().iterator();
     while (iter.hasNext()) {
       Method method = iter.next();
       if (method.name().equals(name) && method.signature().equals(signature)) {
         elements.add(method);
       }
     }
     return elements;
   }

  private List<Method> _methods() {
    if (methods == null) {
      methods = __methods();
    }

    return methods;
  }

  private List<Method> __methods() {
    return __methodsGriffin();
  }

  public List<Method> getMethodsCache() {
    return methods;
  }

  public void setMethodsCache(List<Method> methods) {
    this.methods = methods;
  }

  // A synthetic constructor whose single argument is a Griffin object.
  public boolean isSyntheticConstructor(Method m) {
    // Returns true only for a synthetic method with a constructor name and exactly one argument
    // type name that the VM reports as a Griffin object; every other method returns false.
    if (RebelConventions.isConstructor(m.name()) && m.isSynthetic()) {
      List<String> args = m.argumentTypeNames();
      if (args.size() != 1) {
        return false;
      }
      for (String s : args) {
        if (jrVirtualMachine().isGriffinObject(s)) {
          return true;
        } 
      }
    }
    return false;
  }

   /**
    * Filters the current type's methods, skipping names matched by isRebelMethodName and the
    * synthetic constructors above. The list is wrapped once here, so the cache holds wrapped
    * methods.
    */
   private List<Method> __methodsGriffin() {
    List<Method> methods = underlyingType().methods();
    List<Method> result = new ArrayList<Method>(methods.size());
    Iterator<Method> iter = methods.iterator();
    while (iter.hasNext()) {
      Method m = iter.next();

      if (RebelConventions.isRebelMethodName(m.name())) continue;
      if (isSyntheticConstructor(m)) continue;  
      result.add(m);
    }
    return JRWrapper.wrapMethods(jrVirtualMachine(), result);
  }
}
