/*
 * Drives a helper class inside the debugged VM through JDI method invocations, so that class
 * lookups, reflective method calls, field access, reload checks and array conversions run as that
 * in-VM code. tryAttach calls a factory's static attach method on a suspended thread; the Class it
 * returns becomes the helper type whose static methods are invoked later, and that thread becomes
 * the control thread, the default thread for invocations. Helper methods are cached as invokers
 * keyed by name plus descriptor, arguments are boxed into target-VM objects, and results are
 * unboxed by per-type converters. Objects created in the target have garbage collection disabled
 * through a CollectionContext for as long as a call needs them. Each invocation runs under timed
 * watchdogs that resume threads which may block it.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InternalException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Location;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VoidValue;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.StaticNotifier;
import com.talnolio.jdi.proxy.SunObjectReferenceProxyFactory;
import com.talnolio.jdi.util.log.Logger;
import com.talnolio.jrebel.bundled.org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * One instance is built per successful first attach in doAttach; it owns the helper type, the
 * control thread and caches of invokers, converters and replacement methods.
 */
public class DebuggerIntegration {

  private static final Logger log = Logger.getLogger("di");

  /**
   * Protocol version passed as the first two arguments of the in-VM attach method.
   */
  private static final int MAJOR_VERSION = 1;
  private static final int MINOR_VERSION = 0;

  /**
   * One thread shared by every instance runs the watchdog tasks of all invokeDebuggerMethod calls,
   * so tasks from concurrent invocations run one after another.
   */
  private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

  private final VirtualMachine vm;
  private final JRVirtualMachine jrvm;
  private final ClassType debuggerIntegrationType;
  private final ThreadReference diControlThread;
  /**
   * True when the helper declares checkAndReload(Class[]), which lets checkAndReload pass all
   * classes in a single invocation.
   */
  private final boolean hasCheckAndReloadArray;
  private final ArrayIntegration arrayIntegration;

  /**
   * Held by the local thread while an invocation targets the control thread; it is reentrant
   * because invokeMethod enters it and the invoker it calls enters it again.
   */
  private final ReentrantLock diControlThreadLocker = new ReentrantLock();

  /**
   * Counts enterInvoke entries for the control thread; one invokeMethod call on that thread adds
   * two, its own entry plus the invoker's.
   */
  private volatile int invokeCount = 0;

  /**
   * Order matters: the control thread is registered with jrvm first, then invocations through the
   * helper fill the replacement map, and the array integration is built last because its field
   * initializers look up invokers.
   */
  public DebuggerIntegration(JRVirtualMachine jrvm, ClassType type, ThreadReference diControlThread) {
    this.debuggerIntegrationType = type;
    this.diControlThread = diControlThread;
    this.jrvm = jrvm;

    jrvm.setDebuggerThread(diControlThread);
    this.vm = jrvm.underlying();
    // A null lookup means the helper only offers the one-class-per-call form of checkAndReload.
    Method m = debuggerIntegrationType.concreteMethodByName("checkAndReload", "([Ljava/lang/Class;)V");
    this.hasCheckAndReloadArray = m != null;
    this.initReplacementMethods();
    this.arrayIntegration = new ArrayIntegration(getObjectArrayType());
  }

  /**
   * attachCompleted is reported in the finally block, so it runs whether attaching succeeds, fails
   * or throws.
   */
  public static void tryAttach(JRVirtualMachine vm, ClassType factoryType, ThreadReference tr) {
    if (log.isEnabled()) {
      log.log("debugger control thread suspended " + tr.suspendCount());
    }
    try {
      AttachStatus attachStatus = DebuggerIntegration.doAttach(vm, factoryType, tr);
      if (log.isEnabled()) {
        log.log("attach result = " + attachStatus);
      }
    } finally {
      vm.attachCompleted();
    }
  }

  private enum AttachStatus {
    SUCCESS, FAILURE;
  }

  /**
   * Calls the factory's static attach method on the given thread and, when the result is a Class
   * object, builds the DebuggerIntegration from the reflected type. A result of any other kind
   * falls through to FAILURE; any exception is reported through a CANT_ATTACH event and also
   * yields FAILURE.
   */
  private static AttachStatus doAttach(JRVirtualMachine vm, ClassType factoryType, ThreadReference thread) {
    final long ideCode = Configuration.getInstance().ideIdentificationAsCode();
    final String ideIdentification = Configuration.getInstance().ideIdentification();

    if (log.isEnabled()) {
      log.log("Attaching major=" + MAJOR_VERSION + ", minor=" + MINOR_VERSION + " with IDE code '0x" + Long.toHexString(ideCode).toUpperCase() + "' and description '" + ideIdentification + "'.");
    }

    VirtualMachine underlyingVm = vm.underlying();

    CollectionContext cc = new CollectionContext();
    try {
      List<Value> arguments = new ArrayList<>();
      arguments.add(underlyingVm.mirrorOf(MAJOR_VERSION));
      arguments.add(underlyingVm.mirrorOf(MINOR_VERSION));

      Value orIde;
      // The variant taking the IDE code as a long is preferred; when the factory lacks it, the
      // description string is created in the target and the String variant is called instead.
      final Method methodWithIDEIdentifierAsLong = factoryType.concreteMethodByName("attach", "(IIJ)Ljava/lang/Object;");
      final Method methodToCall;
      if (methodWithIDEIdentifierAsLong == null) {
        // old method
        orIde = DebuggerIntegration.createString(vm, cc, ideIdentification);
        final Method deprecatedMethodWithIDEIdentifierAsString = factoryType.concreteMethodByName("attach", "(IILjava/lang/String;)Ljava/lang/Object;");
        methodToCall = deprecatedMethodWithIDEIdentifierAsString;
        arguments.add(orIde);
      } else {
        methodToCall = methodWithIDEIdentifierAsLong;
        orIde = underlyingVm.mirrorOf(Configuration.getInstance().ideIdentificationAsCode());
        arguments.add(orIde);
      }

      if (log.isEnabled()) {
        log.log("invoke attach on " + thread.name() + " " + thread.suspendCount());
      }
      // The thread is both control thread and target here, so the watchdog in invokeDebuggerMethod
      // may resume threads that block it.
      Value result = DebuggerIntegration.invokeDebuggerMethod(underlyingVm, thread, thread, factoryType, methodToCall, arguments, ObjectReference.INVOKE_SINGLE_THREADED);

      if (result instanceof ClassObjectReference) {
        // debugger integration successfully created
        if (vm.isDebuggerIntegrationSet()) {
          if (log.isEnabled()) {
            log.log("debugger reatached");
          }
          return AttachStatus.SUCCESS;
        } else {

          ReferenceType type = ((ClassObjectReference) result).reflectedType();
          // The constructor already runs invocations on this thread (replacement methods, object
          // array type); then the marker, object and stack-trace classes are read and handed to vm
          // before attachSuccess.
          DebuggerIntegration di = new DebuggerIntegration(vm, (ClassType) type, thread);
          vm.setGriffinMarker(di.getGriffinMarkertClass());
          vm.setGriffinObject(di.getGriffinObjectClass());
          vm.setGriffinStackTraceClasses(di.getGriffinStackTraceClasses());
          vm.attachSuccess(di);

          StaticNotifier.fireEvent(StaticNotifier.Event.ATTACHED, vm);
          return AttachStatus.SUCCESS;
        }
      }
    } catch (Exception e) {
      StaticNotifier.fireEvent(StaticNotifier.Event.CANT_ATTACH, vm, e);
      if (log.isEnabled()) {
        log.log("Failed to attach.");
        log.error(e);
      }
    } finally {
      try {
        // Re-enables collection of the strings created above; a disconnected VM is ignored because
        // nothing remains to release.
        cc.release();
      } catch (VMDisconnectedException e) {
        // ignore
      }
    }
    return AttachStatus.FAILURE;
  }

  /**
   * Records target objects whose collection was disabled so release can re-enable them together;
   * since it is a set, a reference added twice is re-enabled once.
   */
  private static class CollectionContext {
    Set<ObjectReference> collectionDisalbed = new HashSet<>();

    void add(ObjectReference or) {
      collectionDisalbed.add(or);
    }

    /**
     * Callers run this in finally blocks after the invocation that needed the objects has
     * returned.
     */
    void release() {
      for (ObjectReference or : collectionDisalbed) {
        or.enableCollection();
      }
    }
  }

  private StringReference createString(CollectionContext cc, String s) {
    return DebuggerIntegration.createString(jrvm, cc, s);
  }

  /**
   * Retries until the new string is pinned: the mirror can be collected between mirrorOf and
   * disableCollection, which throws ObjectCollectedException and a fresh string is created.
   */
  private static StringReference createString(JRVirtualMachine jrvm, CollectionContext cc, String s) {
    VirtualMachine vm = jrvm.underlying();
    for (;;) {
      try {
        StringReference sr = vm.mirrorOf(s);
        DebuggerIntegration.disableCollection(jrvm, cc, sr);
        return sr;
      } catch (ObjectCollectedException e) {
        // retry
      }
    }
  }

  private void disableCollection(CollectionContext cc, ObjectReference or) throws ObjectCollectedException {
    DebuggerIntegration.disableCollection(jrvm, cc, or);
  }

  /**
   * When vm reports that collection cannot be disabled, nothing is disabled and nothing is
   * recorded in cc.
   */
  private static void disableCollection(JRVirtualMachine vm, CollectionContext cc, ObjectReference or) throws ObjectCollectedException {
    StopWatch sw = StopWatchImpl.create("DI#disableCollection");
    try {
      if (!vm.canDisbleGC()) {
        return;
      }
      or.disableCollection();
      cc.add(or);
    } finally {
      sw.stop();
    }
  }

  private ThreadReference getDebuggerThread() {
    return diControlThread;
  }

  public int getInvokeCount() {
    return invokeCount;
  }

  /**
   * Returns the reflected type of the Class the helper maps klass to, or null when the helper
   * answers null.
   */
  public ReferenceType getCurrentClass(ReferenceType klass) {
    SilentDebuggerInvoker di = getSilentInvoker("getCurrentClass", "(Ljava/lang/Class;)Ljava/lang/Class;");
    return readClassType(di.invoke(klass.classObject()));
  }

  /**
   * A missing helper method counts as not reloadable; otherwise the boolean computed in the target
   * is read back.
   */
  public boolean isReloadableClass(ReferenceType klass) {
    SilentDebuggerInvoker di = getSilentInvoker("isReloadableClass", "(Ljava/lang/Class;)Z");
    if (di == null) {
      return false;
    }
    BooleanValue bv = (BooleanValue) di.invoke(klass.classObject());
    return bv.booleanValue();
  }

  /**
   * A missing helper method yields false.
   */
  public boolean isBeforeReload() {
    SilentDebuggerInvoker di = getSilentInvoker("isBeforeReload", "()Z");
    if (di == null) {
      return false;
    } else {
      return ((BooleanValue) di.invoke()).value();
    }
  }

  /**
   * Used only during attach; the helper's Class answer is read as a reflected type, with null
   * passed through.
   */
  private ReferenceType getGriffinMarkertClass() {
    SilentDebuggerInvoker di = getSilentInvoker("getMarkerClass", "()Ljava/lang/Class;");
    return readClassType(di.invoke());
  }

  private ReferenceType getGriffinObjectClass() {
    SilentDebuggerInvoker di = getSilentInvoker("getObjectClass", "()Ljava/lang/Class;");
    return readClassType(di.invoke());
  }

  /**
   * Null when the helper lacks getObjectArrayClass, which makes ArrayIntegration's batch
   * conversion return its input.
   */
  private ArrayType getObjectArrayType() {
    SilentDebuggerInvoker di = getSilentInvoker("getObjectArrayClass", "()Ljava/lang/Class;");
    if (di == null) {
      return null;
    }
    return (ArrayType) readClassType(di.invoke());
  }

  /**
   * Empty when the helper lacks the method, null when it returns null, otherwise one reflected
   * type per array element in order.
   */
  private List<ReferenceType> getGriffinStackTraceClasses() {
    SilentDebuggerInvoker di = getSilentInvoker("getStackTraceClasses", "()[Ljava/lang/Class;");
    if (di == null) {
      return Collections.emptyList();
    }
    Value v = di.invoke();
    if (v == null) {
      return null;
    }
    if (((ArrayReference) v).length() == 0) {
      return Collections.emptyList();
    } else {
      List<ReferenceType> result = new ArrayList<>();
      for (Value clazz : ((ArrayReference) v).getValues()) {
        result.add(readClassType(clazz));
      }
      return result;
    }
  }

  /**
   * Every Class value from the helper passes through here; a value that is not a Class object
   * fails the cast.
   */
  private ReferenceType readClassType(Value v) {
    if (v == null) {
      return null;
    }
    return ((ClassObjectReference) v).reflectedType();
  }

  /**
   * Maps an original type to its replacement static methods keyed by name plus original
   * descriptor; filled once in the constructor and read by hasReplacement and
   * invokeReplacedMethod.
   */
  private final Map<ReferenceType, Map<String, Method>> replacedMethods = new HashMap<>();

  /**
   * Static methods never count, since invokeReplacedMethod passes the receiver object as the
   * replacement's first argument.
   */
  public boolean hasReplacement(Method m) {
    if (m.isStatic()) {
      return false;
    }
    return this.getReplacement(m.declaringType(), m.name(), m.signature()) != null;
  }

  /**
   * The lookup is exact on the given type; hasReplacement passes the method's declaring type.
   */
  private Method getReplacement(ReferenceType rt, String name, String desc) {
    Map<String, Method> m = replacedMethods.get(rt);
    return m != null ? m.get(name + desc) : null;
  }

  /**
   * Each element from the helper is an array whose first two entries are the original and the
   * replacement class. Each public, static, non-synthetic method of the replacement is registered
   * under the descriptor TypeUtil.removeFirstArgument gives, but only when the original type
   * declares a method with that name and descriptor; others are logged and skipped. A later entry
   * with the same key overwrites an earlier one.
   */
  private void initReplacementMethods() {
    List<Value> values = getReplacementMethods();
    if (values == null) {
      return;
    }
    for (Value v : values) {
      List<Value> data = ((ArrayReference) v).getValues();
      ReferenceType origType = readClassType(data.get(0));
      ReferenceType replacementType = readClassType(data.get(1));
      for (Method m : replacementType.methods()) {
        if (!(m.isStatic() && m.isPublic() && !m.isSynthetic())) {
          continue;
        }
        String name = m.name();
        String desc = m.signature();
        String origDesc = TypeUtil.removeFirstArgument(desc);
        if (origType.methodsByName(name, origDesc).isEmpty()) {
          log.log("Method matching replacement method '" + name + origDesc + "'" + "not found from '" + origType + "'");
          continue;
        } else {
          Map<String, Method> map = replacedMethods.get(origType);
          if (map == null) {
            map = new HashMap<>();
            replacedMethods.put(origType, map);
          }
          map.put(name + origDesc, m);
          log.log("Found replacement method '" + name + origDesc + "' from '" + origType + "'");
        }
      }
    }
  }

  /**
   * Precondition: hasReplacement returned true for this method, since getReplacement returns null
   * otherwise. The receiver goes first, followed by the caller's values, and the call runs on the
   * caller's thread.
   */
  public Value invokeReplacedMethod(ThreadReference tr, ReferenceType klass,
      ObjectReference thisObject, String methodName, String methodDesc,
      List<? extends Value> values, int options)
          throws InvocationException, ClassNotLoadedException, InvalidTypeException {

    // Nonvirtual dispatch is cleared because the target is a static method on the replacement
    // class.
    options &= ~ObjectReference.INVOKE_NONVIRTUAL;

    Method replacement = this.getReplacement(klass, methodName, methodDesc);
    DebuggerInvoker di = new DebuggerInvoker(replacement, (ClassType) replacement.declaringType());
    List<Value> arguments = new ArrayList<>();
    arguments.add(thisObject);
    arguments.addAll(values);

    this.enterInvoke(tr);
    try {
      return di.invokeOnThread(tr, arguments, options);
    } finally {
      this.exitInvoke(tr);
    }
  }

  /**
   * Null when the helper lacks the method or returns null; empty for a zero-length array.
   */
  private List<Value> getReplacementMethods() {
    SilentDebuggerInvoker di = getSilentInvoker("getReplacementMethods", "()[[Ljava/lang/Object;");
    if (di == null) {
      return null;
    }
    Value v = di.invoke();
    if (v == null) {
      return null;
    }
    if (((ArrayReference) v).length() == 0) {
      return Collections.emptyList();
    } else {
      return ((ArrayReference) v).getValues();
    }
  }

  /**
   * Retries until the returned array is pinned in cc; null when the helper returns null, otherwise
   * the rows of the array, kept alive until the caller releases cc.
   */
  private List<Value> doGetDeclaredMethods(CollectionContext cc, ReferenceType klass) {
    SilentDebuggerInvoker di = getSilentInvoker("getDeclaredMethods", "(Ljava/lang/Class;)[[Ljava/lang/Object;");
    Value v = null;
    for (;;) {
      try {
        v = di.invoke(klass.classObject());
        if (v == null) {
          return null;
        }
        ObjectReference or = (ObjectReference) v;
        disableCollection(cc, or);
        cc.add(or);
        break;
      } catch (ObjectCollectedException e) {
        // retry it
      }
    }
    if (((ArrayReference) v).length() == 0) {
      return Collections.emptyList();
    } else {
      return ((ArrayReference) v).getValues();
    }
  }

  /**
   * Builds the constructor call through invokeMethod under the name <init>. The descriptor's last
   * character, the void return, is replaced by klass's signature so the result unboxes as an
   * object: (I)V for com.x.Foo becomes (I)Lcom/x/Foo;.
   */
  public ObjectReference newInstance(ThreadReference tr, ReferenceType klass,
      String methodDesc, List<? extends Value> values, int options)
          throws InvocationException,
          ClassNotLoadedException, InvalidTypeException {
    methodDesc = methodDesc.substring(0, methodDesc.length() - 1) + klass.signature();
    return (ObjectReference) invokeMethod(tr, klass, null, "<init>", methodDesc, values, options);
  }

  /**
   * Calls the helper's generic invokeMethod on tr with the class, receiver, method name,
   * descriptor and an Object[] of boxed arguments, then converts the Object result to the
   * descriptor's return type; for (I)I, a returned Integer becomes an int value.
   */
  public Value invokeMethod(ThreadReference tr, ReferenceType klass, ObjectReference thisObject,
      String methodName, String methodDesc, List<? extends Value> values, int options)
          throws InvocationException,
          ClassNotLoadedException, InvalidTypeException {

    options &= ~ObjectReference.INVOKE_NONVIRTUAL;

    DebuggerInvoker di = getInvoker("invokeMethod", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    // Collects the name and descriptor strings and every boxed value and created array; all are
    // released after the call.
    CollectionContext cc = new CollectionContext();

    // MUST specify all arguments here with appropriate types

    List<Value> arguments = new ArrayList<>();

    arguments.add(klass.classObject());
    arguments.add(thisObject);
    StringReference nameRef = createString(cc, methodName);
    StringReference descRef = createString(cc, methodDesc);
    arguments.add(nameRef);
    arguments.add(descRef);

    // Boxing happens inside the entered region because it runs wrapper constructors and
    // Class.forName on tr.
    enterInvoke(tr);
    try {
      arguments.add(_boxArguments(tr, cc, methodDesc, values));

      return _unboxReturnValue(tr, di.invokeOnThread(tr, arguments, options), methodDesc);
    } finally {
      exitInvoke(tr);

      // Released only after exitInvoke, so the pinned arguments outlive the invocation.
      cc.release();
    }
  }

  /**
   * Creates an Object[] sized to the descriptor's parameter count and fills it with each value
   * boxed for its declared type; when varargs are detected, the last slot gets a separately built
   * array. Example: (ILjava/lang/String;)V with values 7 and a string stores a new Integer and the
   * string reference.
   */
  private ArrayReference _boxArguments(ThreadReference tr, CollectionContext cc, String methodDescriptor, List<? extends Value> values)
      throws ClassNotLoadedException, InvalidTypeException {
    Type[] parameterTypes = Type.getArgumentTypes(methodDescriptor);
    ArrayReference objectArray = createArray(tr, cc, Object[].class, parameterTypes.length);

    boolean isVarArg = detectVarArgsUsage(parameterTypes, values);

    for (int i = 0; i < parameterTypes.length; i++) {
      if (i == (parameterTypes.length - 1) && isVarArg) {
        //handle ...
        ArrayReference varArgArray = createVarArgValuesArray(tr, cc, values, parameterTypes);
        objectArray.setValue(i, varArgArray);
      } else {
        Type t = parameterTypes[i];
        objectArray.setValue(i, _boxValue(tr, cc, values.get(i), t));
      }
    }
    return objectArray;
  }

  /**
   * Packs every value from the last declared parameter onward into a new array of the vararg type.
   * Example: three parameters and five values give length 5 - 3 + 1 = 3; two values give length 0.
   * The internal name [Ljava/lang/Object; becomes [Ljava.lang.Object;, the form Class.forName
   * takes. Values are stored as given, without boxing.
   */
  private ArrayReference createVarArgValuesArray(ThreadReference tr, CollectionContext cc, List<? extends Value> values,
      Type[] parameterTypes) throws InvalidTypeException, ClassNotLoadedException {
    String varArgArrayClassName = parameterTypes[parameterTypes.length - 1].getInternalName().replaceAll("/", ".");
    ArrayReference varArgArray = createArray(tr, cc, varArgArrayClassName, values.size() - parameterTypes.length + 1);

    for (int i = parameterTypes.length - 1, j = 0; i < values.size(); i++, j++) {
      varArgArray.setValue(j, values.get(i));
    }
    return varArgArray;
  }

  /**
   * Decides whether the last array parameter needs packing. Differing counts mean yes. With equal
   * counts, a null or non-array last value means yes, as does an array whose element sort differs
   * from the parameter's; an array with the same element sort is passed as the array itself.
   * Example: ([Ljava/lang/Object;)V with one String value packs it into a one-element array.
   */
  private boolean detectVarArgsUsage(Type[] parameterTypes, List<? extends Value> values) {
    boolean isVarArg = false;
    if (parameterTypes.length > 0) {
      Type lastParameterType = parameterTypes[parameterTypes.length - 1];
      if (lastParameterType.getSort() == Type.ARRAY) {
        isVarArg = (values.size() != parameterTypes.length);
        if (isVarArg == false) {
          Value matchingLastValue = values.get(parameterTypes.length - 1);
          isVarArg = (matchingLastValue == null);
          if (isVarArg == false) {
            Type matchingLastValueType = Type.getType(matchingLastValue.type().signature());
            isVarArg = ((matchingLastValueType.getSort() != Type.ARRAY) ||
                (matchingLastValueType.getElementType().getSort() != lastParameterType.getElementType().getSort()));
          }
        }
      }
    }
    return isVarArg;
  }

  /**
   * Null is never the control thread; otherwise identity or equals identifies it.
   */
  private boolean isDIControlThread(ThreadReference tr) {
    if (tr == null) {
      return false;
    }
    return tr == diControlThread || tr.equals(diControlThread);
  }

  /**
   * Primitive values become new wrapper objects in the target; object values pass through
   * unchanged.
   */
  private ObjectReference _boxValue(ThreadReference tr, CollectionContext cc, Value v, Type t) {
    return getConverter(tr, t).box(tr, cc, v);
  }

  /**
   * The helper returns an Object, so any result that is not an object reference is treated as null
   * before conversion by the descriptor's return type.
   */
  private Value _unboxReturnValue(ThreadReference tr, Value v, String methodDescriptor) {
    ObjectReference or = null;
    if (v instanceof ObjectReference) {
      or = (ObjectReference) v;
    }
    Type returnType = Type.getReturnType(methodDescriptor);
    return unboxValue(tr, or, returnType);
  }

  /**
   * A null result cannot become a primitive and raises IllegalArgumentException; for void the
   * converter ignores or and returns the void mirror.
   */
  private Value unboxValue(ThreadReference tr, ObjectReference or, Type t) {
    ValueConverter<Value> vc = getConverter(tr, t);
    if (vc instanceof PrimitiveValueConverter && or == null) {
      throw new IllegalArgumentException("Primitive value can not be null");
    }
    return vc.unbox(tr, or);
  }

  private static final Map<String, String> PRIMITIVE_NAMES = new HashMap<>();
  static {
    PRIMITIVE_NAMES.put("Z", "Boolean");
    PRIMITIVE_NAMES.put("C", "Char");
    PRIMITIVE_NAMES.put("B", "Byte");
    PRIMITIVE_NAMES.put("S", "Short");
    PRIMITIVE_NAMES.put("I", "Int");
    PRIMITIVE_NAMES.put("J", "Long");
    PRIMITIVE_NAMES.put("D", "Double");
    PRIMITIVE_NAMES.put("F", "Float");
  }

  /**
   * There is no entry for V or any longer signature; those end in IllegalStateException.
   */
  private static String getPrimitiveFieldName(String primitive) {
    String result = PRIMITIVE_NAMES.get(primitive);
    if (result == null) {
      throw new IllegalStateException("could not find name for type " + primitive);
    }
    return result;
  }

  public Value getFieldValue(ObjectReference thisObject, Field field) {
    StopWatch sw = StopWatchImpl.create("DI#getFieldValue");
    try {
      String methodName;
      String signature;

      if (field.signature().length() == 1) {
        String s = getPrimitiveFieldName(field.signature());
        methodName = "getField" + s + "Value";
        signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)" + field.signature();
      } else {
        methodName = "getFieldValue";
        signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
      }

      return getFieldValue(thisObject, field.declaringType().classObject(), field.name(), methodName, signature);
    } finally {
      sw.stop();
    }
  }

  /**
   * Passes the declaring class, the receiver and a pinned name string; the string is released once
   * the call returns or fails.
   */
  private Value getFieldValue(ObjectReference thisObject, ClassObjectReference declaringClass, String name, String methodName, String signature)
  {
    CollectionContext cc = new CollectionContext();
    StringReference nameRef = createString(cc, name);
    try {
      return getSilentInvoker(methodName, signature).invoke(declaringClass, thisObject, nameRef);
    } finally {
      cc.release();
    }
  }

  /**
   * Sets field to the given value.
   *
   * @param thisObject must be null for static field.
   */
  public void setFieldValue(ObjectReference thisObject, Field field, Value value)
      throws InvalidTypeException,
      ClassNotLoadedException {
    String methodName;
    String signature;
    // Mirrors getFieldValue: a primitive field uses the typed setter whose last parameter has the
    // field's descriptor, e.g. setFieldIntValue(Class,Object,String,I)V.
    if (field.signature().length() == 1) {
      String s = getPrimitiveFieldName(field.signature());
      methodName = "setField" + s + "Value";
      signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;" + field.signature() + ")V";
    } else {
      methodName = "setFieldValue";
      signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)V";
    }
    setFieldValue(thisObject, field.declaringType().classObject(), field.name(), value, methodName, signature);
  }

  /**
   * An InvalidTypeException wrapped in InvokerException is unwrapped so the caller sees the
   * declared checked exception; other failures propagate unchanged.
   */
  private Value setFieldValue(ObjectReference thisObject, ClassObjectReference declaringClass, String name, Value value, String methodName, String signature)
      throws InvalidTypeException
  {
    CollectionContext cc = new CollectionContext();
    StringReference nameRef = createString(cc, name);
    try {
      return getSilentInvoker(methodName, signature).invoke(declaringClass, thisObject, nameRef, value);
    } catch (InvokerException e) {
      Throwable cause = e.getCause();
      if (cause instanceof InvalidTypeException) {
        throw (InvalidTypeException) cause;
      } else {
        throw e;
      }
    } finally {
      cc.release();
    }
  }

  /**
   * With the array variant, one Class[] built on the control thread carries all types and a single
   * invocation follows; otherwise one invocation runs per type. The threads resumeChangeDetector
   * selects are resumed right before each invocation. An empty list still invokes the array
   * variant with length zero but invokes nothing in the per-class variant.
   */
  public void checkAndReload(List<ReferenceType> types) {
    if (hasCheckAndReloadArray) {
      SilentDebuggerInvoker di = getSilentInvoker("checkAndReload", "([Ljava/lang/Class;)V");
      CollectionContext cc = new CollectionContext();
      ArrayReference classArray = createArray(diControlThread, cc, Class[].class, types.size());
      try {
        int i = 0;
        for (ReferenceType rt : types) {
          classArray.setValue(i, rt.classObject());
          i++;
        }
        this.resumeChangeDetector();
        di.invoke(classArray);
      } catch (ClassNotLoadedException e) {
        // setValue failures mean the Class[] could not hold the class objects; they surface as
        // unchecked exceptions.
        throw new IllegalStateException(e);
      } catch (InvalidTypeException e) {
        throw new IllegalStateException(e);
      } finally {
        cc.release();
      }
    } else {
      SilentDebuggerInvoker di = getSilentInvoker("checkAndReload", "(Ljava/lang/Class;)V");
      for (ReferenceType rt : types) {
        this.resumeChangeDetector();
        di.invoke(rt.classObject());
      }
    }
  }

  public ArrayIntegration getArrayIntegration() {
    return arrayIntegration;
  }

  /**
   * Returns the helper's mapping for rt when it differs from rt, and rt itself when the helper
   * lacks mapInnerClass or maps rt to itself. A null answer differs from rt and is returned as
   * null.
   */
  public ReferenceType mapInnerClassType(ReferenceType rt) {
    ReferenceType currentRT = rt;
    SilentDebuggerInvoker di = getSilentInvoker("mapInnerClass", "(Ljava/lang/Class;)Ljava/lang/Class;");
    if (di != null) {
      ReferenceType mappedRT = readClassType(di.invoke(currentRT.classObject()));
      if (currentRT.equals(mappedRT) == false) {
        return mappedRT;
      }
    }
    return rt;
  }

  /**
   * Holding jrvm's thread lock, fully resumes every thread matched by VmUtil's change-detector,
   * build-info or logger checks, looping because each resume lowers the suspend count by one; a
   * count of 3 takes three resumes.
   */
  private void resumeChangeDetector() {
    StopWatch sw = StopWatchImpl.create("DI#resumeChangeDetector");
    try {
      synchronized (jrvm.threadLock()) {
        for (ThreadReference tr : vm.allThreads()) {
          if (VmUtil.isRebelChangeDetectorThread(tr) || VmUtil.isBuildInfoThread(tr) || VmUtil.isRebelLoggerThread(tr)) {
            while (tr.suspendCount() > 0) {
              if (log.isEnabled()) {
                log.log("Will resume " + VmUtil.getThreadName(tr) + " from suspend " + tr.suspendCount());
              }
              tr.resume();
            }
          }
        }
      }
    } finally {
      sw.stop();
    }
  }

  /**
   * Uses the JVM binary name, e.g. [Ljava.lang.Object; for Object[].
   */
  private ArrayReference createArray(ThreadReference tr, CollectionContext cc, Class<?> arrayClass, int size) {
    if (!arrayClass.isArray()) {
      throw new IllegalArgumentException("expected array class " + arrayClass);
    }
    return createArray(tr, cc, () -> arrayClass.getName(), size);
  }

  private ArrayReference createArray(ThreadReference tr, CollectionContext cc, String arrayClassName, int size) {
    if (!arrayClassName.startsWith("[")) {
      throw new IllegalArgumentException("expected array class name " + arrayClassName);
    }
    return createArray(tr, cc, () -> arrayClassName, size);
  }

  /**
   * Loads the array class through Class.forName on tr, instantiates it and pins it in cc. If the
   * new array is collected before pinning, the whole step restarts, class lookup included.
   */
  private ArrayReference createArray(ThreadReference tr, CollectionContext cc,
      Supplier<String> classNameSupplier, int size) {

    for (;;) {
      try {
        ClassObjectReference classArrayClass = classForName(tr, classNameSupplier.get());
        ArrayReference objectArray = ((ArrayType) classArrayClass.reflectedType()).newInstance(size);
        disableCollection(cc, objectArray);
        return objectArray;
      } catch (ObjectCollectedException e) {
        // retry
      }
    }
  }

  /**
   * Null when the helper lacks the method, when three attempts each lose the result to collection,
   * or when the invocation fails with InvokerException; otherwise one reflected type per returned
   * class, empty for a zero-length array.
   */
  public List<ReferenceType> getAllVersionsOfClassesByName(String className) {
    SilentDebuggerInvoker di = getSilentInvoker("getAllVersionsOfClassesByName", "(Ljava/lang/String;)[Ljava/lang/Class;");
    if (di == null) {
      return null;
    }

    CollectionContext cc = new CollectionContext();
    StopWatch sw = StopWatchImpl.create("DI#getAllVersionsOfClassesByName");
    try {
      StringReference stringOnVM = createString(cc, className);
      try {
        ArrayReference classes = getArrayReferenceOfAllVersionsOfClasses(stringOnVM, di, cc);
        if (classes == null) {
          return null;
        }
        if (classes.length() == 0) {
          return Collections.emptyList();
        } else {
          List<ReferenceType> asReferenceType = new ArrayList<>();
          for (Value value : classes.getValues()) {
            asReferenceType.add(readClassType(value));
          }
          return asReferenceType;
        }
      } catch (InvokerException e) {
        log.log("Cannot get all versions of classes from JVM");
        return null;
      }
    } finally {
      cc.release();
      sw.stop();
    }
  }

  /**
   * Bounded to three attempts, unlike the unbounded retry loops elsewhere; an attempt fails when
   * the returned array is collected before it is pinned.
   */
  private ArrayReference getArrayReferenceOfAllVersionsOfClasses(StringReference className, SilentDebuggerInvoker di, CollectionContext cc) {
    int maximumNumberOfTries = 3;
    for (int i = 0; i < maximumNumberOfTries; i++) {
      try {
        ArrayReference classes = (ArrayReference) di.invoke(className);
        disableCollection(cc, classes);
        return classes;
      } catch (ObjectCollectedException e) {
        // retry it
      }
    }
    return null;
  }

  /**
   * First loaded type with this name, cast to ClassType, or null when none is loaded.
   */
  private ClassType classByName(String name) {
    List<ReferenceType> types = vm.classesByName(name);
    if (types != null && !types.isEmpty()) {
      return (ClassType) (types.get(0));
    }

    return null;
  }

  /**
   * Runs java.lang.Class.forName(String) in the target on tr with single-threaded invocation,
   * directly through JDI and without the watchdogs of invokeDebuggerMethod; every failure is
   * rethrown as RuntimeException. The name string stays pinned until the call ends.
   */
  private ClassObjectReference classForName(ThreadReference tr, String className) {
    CollectionContext cc = new CollectionContext();
    try {
      /* essentially, Class.forName(className) */
      List<ReferenceType> classes = vm.classesByName(Class.class.getName());
      ClassType classType = (ClassType) classes.get(0);

      Method forName = classType.concreteMethodByName("forName", "(Ljava/lang/String;)Ljava/lang/Class;");
      List<StringReference> arguments = new ArrayList<>();
      StringReference classNameRef = createString(cc, className);
      arguments.add(classNameRef);

      // call Class.forName()
      validateMethodArguments(forName);
      arguments = prepareArguments(vm, arguments);
      Value v = classType.invokeMethod(tr, forName, arguments, ObjectReference.INVOKE_SINGLE_THREADED);
      return (ClassObjectReference) v;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      cc.release();
    }
  }

  /**
   * Acts only when the target VM's name contains the marker checked below and the JDK's
   * com.sun.tools.jdi implementation drives it. If reading the method's argument types throws
   * InternalException, every loaded class whose classLoader() also throws it is evicted through
   * VmUtil.removeReferenceType. A ClassNotLoadedException from argumentTypes is ignored.
   */
  private void validateMethodArguments(Method method) {
    VirtualMachine vm = method.virtualMachine();

    // only for J9 VM with the Sun JDI implementation
    if (vm.name().indexOf("J9") != -1 && vm.getClass().getName().startsWith("com.sun.tools.jdi")) {
      try {
        method.argumentTypes();
      } catch (InternalException e) {
        for (ReferenceType rt : vm.allClasses()) {
          try {
            rt.classLoader();
          } catch (InternalException ie) {
            if (log.isEnabled()) {
              log.log("evicting " + rt.name() + " because of " + ie);
            }
            VmUtil.removeReferenceType(rt);
          }
        }
      } catch (ClassNotLoadedException e) {
        //ignore
      }
    }
  }

  /**
   * Called before invoking of method on IDE Integration. If current thread is debugger control thread (which does all
   * invocations) then we need to additional stuff to prevent deadlocks.
   */
  private void enterInvoke(ThreadReference tr) {
    StopWatch sw = StopWatchImpl.create("DI#enterInvoke");
    try {
      if (isDIControlThread(tr)) {
        // The lock is taken only for the control thread; invocations on other threads neither lock
        // nor count.
        diControlThreadLocker.lock();
        invokeCount = invokeCount + 1;
      }
    } finally {
      sw.stop();
    }
  }

  /**
   * Called after invoking of method on IDE Integration. If current thread is debugger control thread (which does all
   * invocations) then we need to additional stuff to prevent deadlocks.
   */
  private void exitInvoke(ThreadReference tr) {
    // Must pair with enterInvoke for the same thread, as every finally block here does, or the
    // lock stays held.
    if (isDIControlThread(tr)) {
      diControlThreadLocker.unlock();
    }
  }

  /**
   * True while any local thread holds the control-thread lock, nested holds included.
   */
  public boolean isInvoking() {
    return diControlThreadLocker.isLocked();
  }

  /**
   * Invokers cached per helper method name plus descriptor; a missing method is not cached and is
   * looked up again on each request.
   */
  final Map<String, DebuggerInvoker> invokers = new HashMap<>();

  static volatile boolean invoking = false;

  /**
   * Synchronized so concurrent callers share one cache entry; returns null when the helper type
   * lacks the method.
   */
  private synchronized DebuggerInvoker getInvoker(String name, String desc) {
    StopWatch sw = StopWatchImpl.create("DI#getInvoker");
    try {
      DebuggerInvoker di = invokers.get(name + desc);
      if (di != null) {
        return di;
      }
      Method m = debuggerIntegrationType.concreteMethodByName(name, desc);
      if (m != null) {
        di = new DebuggerInvoker(m);
        invokers.put(name + desc, di);
        return di;
      }
      return null;
    } finally {
      sw.stop();
    }
  }

  /**
   * Wraps the cached method in a fresh SilentDebuggerInvoker on each call; null propagates so
   * callers can treat the feature as absent.
   */
  private SilentDebuggerInvoker getSilentInvoker(String name, String desc) {
    DebuggerInvoker di = getInvoker(name, desc);
    if (di == null) {
      return null;
    }

    return new SilentDebuggerInvoker(di);
  }

  /**
   * Keeps InvocationException checked, for calls whose exceptions in the target the caller
   * handles.
   */
  class DebuggerInvoker extends AbstractDebuggerInvoker<InvocationException> {
    /**
     * Used for replacement methods, whose class is the replacement type rather than the helper.
     */
    DebuggerInvoker(Method method, ClassType methodClass) {
      super(method, methodClass);
    }

    DebuggerInvoker(Method method) {
      super(method, debuggerIntegrationType);
    }

    /**
     * A returned InvocationException is thrown by invokeOnThread; runtime exceptions are rethrown
     * here as they are, and other checked exceptions leave wrapped in InvokerException.
     */
    InvocationException handleException(Exception e) {
      if (e instanceof InvocationException) {
        return (InvocationException) e;
      } else if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new InvokerException(e);
      }
    }
  }

  /**
   * Turns every failure into an unchecked exception, wrapping checked ones such as
   * InvocationException in InvokerException. It always invokes on the helper type, whatever class
   * the source invoker had.
   */
  class SilentDebuggerInvoker extends AbstractDebuggerInvoker<RuntimeException> {
    SilentDebuggerInvoker(DebuggerInvoker di) {
      super(di.method, debuggerIntegrationType);
    }

    RuntimeException handleException(Exception e) {
      if (e instanceof RuntimeException) {
        return (RuntimeException) e;
      } else {
        return new InvokerException(e);
      }
    }
  }

  /**
   * Unchecked carrier of a checked JDI failure; setFieldValue unwraps an InvalidTypeException
   * cause from it.
   */
  static class InvokerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    InvokerException(Exception cause) {
      super(cause);
    }
  }

  /**
   * Shared invocation path: the overloads default to the control thread and single-threaded
   * invocation, then invokeOnThread enters the invoke region, validates, retries and maps failures
   * through handleException.
   */
  abstract class AbstractDebuggerInvoker<T extends Exception> {
    final Method method;
    final ClassType methodClass;

    AbstractDebuggerInvoker(Method method, ClassType methodClass) {
      this.method = method;
      this.methodClass = methodClass;
    }

    /**
     * All invocations are executed on debugger control thread
     */
    Value invoke(Value... arguments) throws T {
      return invokeOnThread(diControlThread, Arrays.asList(arguments));
    }

    Value invoke(List<Value> arguments) throws T {
      return invokeOnThread(diControlThread, arguments);
    }

    Value invokeOnThread(ThreadReference tr, Value... arguments) throws T {
      return invokeOnThread(tr, Arrays.asList(arguments));
    }

    Value invokeOnThread(ThreadReference tr, List<? extends Value> arguments) throws T {
      return invokeOnThread(tr, arguments, ObjectReference.INVOKE_SINGLE_THREADED);
    }
    /**
     * Rejects the control thread when its suspend count is zero, because JDI method invocation
     * needs a suspended thread; exitInvoke still runs when that check throws, since enterInvoke
     * already ran.
     */
    Value invokeOnThread(ThreadReference tr, List<? extends Value> arguments, int options) throws T {

      if (log.isEnabled()) {
        log.log("enter invokeOnThread " + tr.name() + " " + method.declaringType().name() + "#" + method.name() + " " + tr.suspendCount());
      }
      StopWatch sw = StopWatchImpl.create("DI#invokeOnThread");
      try {
        enterInvoke(tr);
        try {
          if (isDIControlThread(tr) && (tr.suspendCount() == 0)) {
            IllegalStateException ie = new IllegalStateException("debugger control thread suspend count=" + tr.suspendCount());
            if (log.isEnabled()) {
              log.error(ie);
            }
            throw ie;
          }

          prepareInvoke();

          try {
            return invokeInternal(tr, arguments, options);
          } catch (Exception e) {
            log.error(e);
            // Subclasses pick the exception type; a DebuggerInvoker may throw from inside
            // handleException instead of returning.
            throw handleException(e);
          }
        } finally {
          exitInvoke(tr);

          if (log.isEnabled()) {
            log.log("exit invokeOnThread " + tr.name() + " " + method.declaringType().name() + "#" + method.name() +
                    " " + tr.suspendCount() + " " + tr.isSuspended() + " " + tr.status() + " " + tr.isAtBreakpoint());
          }
        }
      } finally {
        sw.stop();
      }
    }

    private void prepareInvoke() {
      StopWatch sw = StopWatchImpl.create("DI#prepareInvoke");
      try {
        validateMethodArguments(method);
      } finally {
        sw.stop();
      }
    }

    /**
     * Retries IncompatibleThreadStateException with 100 ms pauses: attempts counts down 5, 4, 3,
     * 2, 1, 0, so there are six tries and five pauses before the exception is rethrown. Any other
     * exception leaves on the first try.
     */
    private Value invokeInternal(ThreadReference tr, List<? extends Value> arguments, int options)
        throws Exception {
      int attempts = 5;
      Value result = null;
      do {
        try {
          // Passing the control thread as debuggerThread lets the watchdog act only when tr is
          // that thread.
          result = invokeDebuggerMethod(vm, getDebuggerThread(), tr, methodClass, method, arguments, options);
          return result;
        } catch (IncompatibleThreadStateException ex) {
          // retry after a short pause until attempts run out
          if (attempts == 0) {
            throw ex;
          }
          Thread.sleep(100);
        } finally {
          attempts--;
        }
      } while (attempts >= 0);
      return result;
    }

    abstract T handleException(Exception e);
  }

  /**
   * Briefly suspends tr to find the monitor it waits for and fully resumes that monitor's owner,
   * returning true. False when tr waits on no monitor, the monitor has no owner, or the thread
   * state or JDI support does not allow the query. The extra suspend is undone in finally.
   */
  private static boolean resumeContender(ThreadReference tr) {
    try {
      tr.suspend();
      ObjectReference monitor = tr.currentContendedMonitor();
      if (monitor == null) {
        return false;
      } else {
        ThreadReference owner = monitor.owningThread();
        if (owner != null) {
          while (owner.isSuspended()) {
            owner.resume();
            if (log.isEnabled()) {
              log.log("resuming " + owner.name() + " because it blocks debugger control thread");
            }
          }
          return true;
        } else {
          return false;
        }
      }
    } catch (IncompatibleThreadStateException | UnsupportedOperationException e) {
      return false;
    } finally {
      tr.resume();
    }
  }

  /**
   * A thread counts when VmUtil recognizes it or when one of its two outermost frames, the last
   * two in the frame list, belongs to a type under either package prefix tested below. Unreadable
   * frames mean false.
   */
  private static boolean isRebelThread(ThreadReference tr) {
    StopWatch sw = StopWatchImpl.create("DI#isRebelThread");
    try {
      if (VmUtil.isRebelThread(tr)) {
        return true;
      }
      try {
        List<StackFrame> frames = tr.frames();
        // listIterator starts at size - 2, so a stack of 10 frames checks indices 8 and 9; a
        // one-frame stack starts at 0.
        Iterator<StackFrame> i = frames.listIterator(Math.max(0, frames.size() - 2));
        while (i.hasNext()) {
          StackFrame sf = i.next();
          String s = sf.location().declaringType().name();
          if (s.startsWith("com.talnolio.j") || s.startsWith("org.zeroturnaround.j")) {
            return true;
          }
        }
        return false;
      } catch (IncompatibleThreadStateException e) {
        return false;
      }
    } finally {
      sw.stop();
    }
  }

  /**
   * With the whole VM suspended, each thread suspended beyond that one level, not at a breakpoint,
   * not the control thread and accepted by isRebelThread is resumed down to a count of 1;
   * vm.resume then releases the last level. A count of 3 after vm.suspend takes two resumes here.
   */
  private static void resumeRebelThreads(final VirtualMachine vm, final ThreadReference debuggerThread) {
    StopWatch sw = StopWatchImpl.create("DI#resumeRebelThreads");

    vm.suspend();
    try {
      for (ThreadReference tr : vm.allThreads()) {
        if ((tr.suspendCount() != 1) && (!tr.isAtBreakpoint()) && !debuggerThread.equals(tr) && isRebelThread(tr)) {
          if (log.isEnabled()) {
            log.log("resuming rebel thread " + tr.name());
          }
          while (tr.suspendCount() > 1) {
            tr.resume();
          }
        }
      }
    } finally {
      vm.resume();
      sw.stop();
    }
  }

  /**
   * Only for the JDK's com.sun.tools.jdi implementation are values wrapped through
   * SunObjectReferenceProxyFactory into a new list; other implementations receive the list as
   * given.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Value> List<T> prepareArguments(VirtualMachine vm, List<T> arguments) {
    if (!vm.getClass().getName().startsWith("com.sun.tools.jdi")) {
      return arguments;
    }
    List<T> result = new ArrayList<>();
    for (T v : arguments) {
      result.add((T) SunObjectReferenceProxyFactory.wrap(v));
    }
    return result;
  }

  /**
   * Runs method through ct on tr while three watchdogs on the shared scheduler watch for a stuck
   * call: from 2 s, every 3 s, blockers of the control thread are resumed; at 20 s that task is
   * cancelled and monitor-owning threads are resumed; at 30 s every thread except the control
   * thread gets one level of resume. All three are cancelled once the call returns or throws.
   */
  private static Value invokeDebuggerMethod(final VirtualMachine vm,
      final ThreadReference debuggerThread, final ThreadReference tr, ClassType ct, Method method,
      List<? extends Value> arguments, int options) throws InvalidTypeException,
      ClassNotLoadedException, IncompatibleThreadStateException,
      InvocationException {

    StopWatch sw = StopWatchImpl.create("DI#invokeDebuggerMethod");
    Value result = null;
    try {
      // Watchdog actions apply only when the invocation runs on the control thread.
      final boolean isDebuggerThread = debuggerThread.equals(tr);
      arguments = prepareArguments(vm, arguments);

      Runnable resumeContender = new Runnable() {
        @Override
        public void run() {
          StopWatch sw = StopWatchImpl.create("DI#resumeContender");
          try {
            boolean resumed = false;
            // When tr is not waiting on an owned monitor, the fallback resumes threads accepted by
            // isRebelThread instead.
            if (isDebuggerThread) {
              resumed = resumeContender(tr);
              if (!resumed) {
                resumeRebelThreads(vm, debuggerThread);
              }
            }
          } finally {
            sw.stop();
          }
        }
      };

      ScheduledFuture<?> contenderFuture = scheduler.scheduleAtFixedRate(
          resumeContender, 2, 3, TimeUnit.SECONDS);

      // Cancels the periodic contender task first, then, with the VM suspended, resumes each
      // thread other than the control thread that owns a monitor and is suspended beyond the
      // VM-wide level, down to one; vm.resume releases the last level. Stacks are logged when
      // logging is on.
      class ResumeAllBlockers implements Runnable {
        ScheduledFuture<?> ft;

        ResumeAllBlockers(ScheduledFuture<?> ft) {
          this.ft = ft;
        }

        @Override
        public void run() {
          log.log("start ResumeAllBlockers");
          ft.cancel(false);
          vm.suspend();
          try {
            log.log("possibe deadlock while invoking method, resume all threads that hold a monitor");
            for (ThreadReference tr : vm.allThreads()) {
              try {
                log.log("thread - " + tr.name() + " suspend count=" + tr.suspendCount());
                List<ObjectReference> monitors = tr.ownedMonitors();
                if (!debuggerThread.equals(tr) && monitors != null && !monitors.isEmpty()) {
                  if (tr.suspendCount() > 1) {
                    if (log.isEnabled()) {
                      log.log("resuming " + tr.name() + " because it has a monitor");
                    }
                    while (tr.suspendCount() > 1) {
                      tr.resume();
                    }
                  }
                }
                if (log.isEnabled()) {
                  List<StackFrame> stack = tr.frames();
                  for (StackFrame sf : stack) {
                    Location loc = sf.location();
                    String sourceName = "unknown";
                    try {
                      sourceName = loc.sourceName();
                    } catch (AbsentInformationException e1) {
                      //ignore
                    }
                    log.log("\t" + loc.declaringType().name() + "." + loc.method().name() + "(" + sourceName + ":" + loc.lineNumber() + ")");
                  }
                }
              } catch (IncompatibleThreadStateException e1) {
                log.log("got IncompatibleThreadStateException");
              } catch (UnsupportedOperationException e1) {
                log.log("got UnsupportedOperationException");
              }
            }
          } catch (Exception e1) {
            log.error(e1);
          } finally {
            vm.resume();
          }
          log.log("end ResumeAllBlockers");
        }
      }
      ScheduledFuture<?> blockerFuture = scheduler.schedule(new ResumeAllBlockers(contenderFuture), 20, TimeUnit.SECONDS);

      // Last-resort task at 30 s; its loop only logs thread states and stacks, skipping threads at
      // a breakpoint.
      class ResumeAllThreads implements Runnable {
        @Override
        public void run() {
          log.log("start ResumeAllThreads");
          vm.suspend();
          try {
            log.log("possibe deadlock while invoking method, resuming all threads");
            for (ThreadReference tr : vm.allThreads()) {
              log.log("thread - " + tr.name() + " suspend count=" + tr.suspendCount() + " at breakpoint=" + tr.isAtBreakpoint());
              if (tr.isAtBreakpoint()) {
                continue;
              }
              if (log.isEnabled()) {
                try {
                  List<StackFrame> stack = tr.frames();
                  for (StackFrame sf : stack) {
                    Location loc = sf.location();
                    String sourceName = "unknown";
                    try {
                      sourceName = loc.sourceName();
                    } catch (AbsentInformationException e1) {
                      //ignore
                    }
                    log.log("\t" + loc.declaringType().name() + "." + loc.method().name() + "(" + sourceName + ":" + loc.lineNumber() + ")");
                  }
                } catch (IncompatibleThreadStateException e1) {
                  log.log("got IncompatibleThreadStateException");
                }
              }
            }
          } catch (Exception e1) {
            log.error(e1);
          } finally {
            vm.resume();
          }
          // Suspending the control thread once and then resuming the VM lowers every other
          // thread's count by one while the control thread's count is left unchanged.
          debuggerThread.suspend();
          vm.resume();
          log.log("end ResumeAllThreads");
        }
      }
      ScheduledFuture<?> deadlockFuture = scheduler.schedule(new ResumeAllThreads(), 30, TimeUnit.SECONDS);

      try {

        result = ct.invokeMethod(tr, method, arguments, options);
      } catch (RuntimeException e) {
        // Logs the JDI implementation classes of the target type, its VM and each non-null
        // argument, showing which implementation each value belongs to, before rethrowing.
        if (arguments.size() != 0) {
          log.log("invoke target " + ct.getClass().getName() + " " + ct.virtualMachine().getClass().getName() + " for " + method.name());
          for (Value v : arguments) {
            if (v == null) {
              continue;
            }
            if (v.virtualMachine() == null) {
              continue;
            }
            log.log("invoke param " + v.getClass().getName() + " " + v.virtualMachine().getClass().getName());
          }
        }
        throw e;
      } finally {
        // cancel(false) lets a task already running finish; only pending runs are dropped.
        contenderFuture.cancel(false);
        blockerFuture.cancel(false);
        deadlockFuture.cancel(false);
      }
    } finally {
      sw.stop();
    }

    return result;
  }

  /**
   * Chooses by ASM sort; arrays and objects, the remaining sorts, use the pass-through object
   * converter.
   */
  private ValueConverter<Value> getConverter(ThreadReference tr, Type t) {
    switch (t.getSort()) {
    case Type.VOID:
      return getConverter(VoidValueConverter.class);
    case Type.BOOLEAN:
      return getConverter(BooleanValueConverter.class);
    case Type.CHAR:
      return getConverter(CharValueConverter.class);
    case Type.BYTE:
      return getConverter(ByteValueConverter.class);
    case Type.SHORT:
      return getConverter(ShortValueConverter.class);
    case Type.INT:
      return getConverter(IntegerValueConverter.class);
    case Type.FLOAT:
      return getConverter(FloatValueConverter.class);
    case Type.LONG:
      return getConverter(LongValueConverter.class);
    case Type.DOUBLE:
      return getConverter(DoubleValueConverter.class);
    }
    return getConverter(ObjectValueConverter.class);
  }

  /**
   * Converters are created lazily once per class and reused by this instance.
   */
  private final Map<Class<? extends ValueConverter<?>>, ValueConverter<Value>> valueConvertes = new HashMap<>();

  private ValueConverter<Value> getConverter(Class<? extends ValueConverter<?>> converterClass) {
    ValueConverter<Value> converter = valueConvertes.get(converterClass);
    if (converter == null) {
      converter = createConverter(converterClass);
      valueConvertes.put(converterClass, converter);
    }
    return converter;
  }

  /**
   * Inner converter classes take the enclosing instance as a hidden constructor parameter, so the
   * reflective lookup asks for a constructor taking this class and passes this.
   */
  private ValueConverter<Value> createConverter(Class<? extends ValueConverter<?>> converterClass) {
    try {
      return (ValueConverter<Value>) converterClass.getDeclaredConstructor(getClass()).newInstance(this);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  class BooleanValueConverter extends PrimitiveValueConverter<BooleanValue> {
    BooleanValueConverter() {
      super(Boolean.class, "booleanValue", "Z");
    }
  }

  class ByteValueConverter extends PrimitiveValueConverter<ByteValue> {
    ByteValueConverter() {
      super(Byte.class, "byteValue", "B");
    }
  }

  class CharValueConverter extends PrimitiveValueConverter<CharValue> {
    CharValueConverter() {
      super(Character.class, "charValue", "C");
    }
  }

  class FloatValueConverter extends PrimitiveValueConverter<FloatValue> {
    FloatValueConverter() {
      super(Float.class, "floatValue", "F");
    }
  }

  class DoubleValueConverter extends PrimitiveValueConverter<DoubleValue> {
    DoubleValueConverter() {
      super(Double.class, "doubleValue", "D");
    }
  }

  class IntegerValueConverter extends PrimitiveValueConverter<IntegerValue> {
    IntegerValueConverter() {
      super(Integer.class, "intValue", "I");
    }
  }

  class LongValueConverter extends PrimitiveValueConverter<LongValue> {
    LongValueConverter() {
      super(Long.class, "longValue", "J");
    }
  }

  class ShortValueConverter extends PrimitiveValueConverter<ShortValue> {
    ShortValueConverter() {
      super(Short.class, "shortValue", "S");
    }
  }

  /**
   * Boxes by constructing the wrapper in the target through its one-primitive constructor and
   * unboxes by calling the wrapper's value method on tr. The wrapper class must already be loaded
   * in the target, since classByName returns null otherwise.
   */
  abstract class PrimitiveValueConverter<T extends PrimitiveValue> extends ValueConverter<T> {
    final ClassType classType;
    final String unboxMethodName;
    final String primitiveDesc;
    Method unboxMethod;
    Method boxConstructor;

    PrimitiveValueConverter(Class<?> wrapperClass, String unboxMethodName, String primitiveDesc) {
      this.classType = classByName(wrapperClass.getName());
      this.unboxMethodName = unboxMethodName;
      this.primitiveDesc = primitiveDesc;
    }

    /**
     * Looked up once on first use; synchronized so concurrent boxers share the lookup.
     */
    private synchronized Method getBoxConstructor() {
      if (boxConstructor == null) {
        boxConstructor = classType.concreteMethodByName("<init>", "(" + primitiveDesc + ")V");
      }
      return boxConstructor;
    }

    ObjectReference box(ThreadReference tr, CollectionContext cc, T pv) {
      try {
        for (;;) {
          try {
            // The new wrapper is pinned in cc; collection before pinning restarts construction,
            // and any other failure surfaces as RuntimeException.
            ObjectReference o = classType.newInstance(tr, getBoxConstructor(), Arrays.asList(pv), ObjectReference.INVOKE_SINGLE_THREADED);
            DebuggerIntegration.this.disableCollection(cc, o);
            return o;
          } catch (ObjectCollectedException e) {
            // retry
          }
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    private synchronized Method getUnboxMethod() {
      if (unboxMethod == null) {
        unboxMethod = classType.concreteMethodByName(unboxMethodName, "()" + primitiveDesc);
      }
      return unboxMethod;
    }

    @SuppressWarnings("unchecked")
    @Override
    T unbox(ThreadReference tr, ObjectReference or) {
      try {
        return narrow(or.invokeMethod(tr, getUnboxMethod(), Collections.emptyList(), ObjectReference.INVOKE_SINGLE_THREADED));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @SuppressWarnings("unchecked")
    T narrow(Value v) {
      return (T) v;
    }

  }

  /**
   * Objects, arrays and null pass through unchanged in both directions.
   */
  class ObjectValueConverter extends ValueConverter<ObjectReference> {
    ObjectValueConverter() {
    }

    ObjectReference box(ThreadReference tr, CollectionContext cc, ObjectReference v) {
      return v;
    }

    ObjectReference unbox(ThreadReference tr, ObjectReference or) {
      return or;
    }
  }

  /**
   * Void results have nothing to unbox and become the target's void mirror; boxing void is an
   * error.
   */
  class VoidValueConverter extends ValueConverter<VoidValue> {
    VoidValueConverter() {
    }

    ObjectReference box(ThreadReference tr, CollectionContext cc, VoidValue v) {
      throw new IllegalStateException("Can not box void value");
    }

    VoidValue unbox(ThreadReference tr, ObjectReference or) {
      return vm.mirrorOfVoid();
    }
  }

  /**
   * Two-way bridge between JDI values and the objects the helper's Object-typed methods accept and
   * return.
   */
  abstract class ValueConverter<T extends Value> {
    abstract ObjectReference box(ThreadReference tr, CollectionContext cc, T v);

    abstract T unbox(ThreadReference tr, ObjectReference or);
  }

  /**
   * Array helpers whose invokers are resolved when the instance is built in the
   * DebuggerIntegration constructor; each is null when the helper lacks the method, and the
   * operations that use it then return their input unchanged.
   */
  public class ArrayIntegration {
    private final SilentDebuggerInvoker arrayOriginal = getOriginalInvoker();
    private final SilentDebuggerInvoker convertToTargetCompatible = convertToTargetCompatibleInvoker();
    private final SilentDebuggerInvoker convertToTargetCompatibleBatch = convertToTargetCompatibleBatchInvoker();
    private final ArrayType objectArrayType;

    private ArrayIntegration(ArrayType objectArrayType) {
      this.objectArrayType = objectArrayType;
    }

    /**
     * A null array or a missing helper method gives back the array as passed.
     */
    public ArrayReference getOriginal(ArrayReference arrayReference) {
      if ((arrayOriginal == null) || (arrayReference == null)) {
        return arrayReference;
      }
      return (ArrayReference) arrayOriginal.invoke(arrayReference);
    }

    /**
     * Converts one value for storing in array through the helper, using the array's component
     * class. A primitive component type, an unloaded component class, a null array or a missing
     * helper method returns value unchanged.
     */
    public ObjectReference convertToArrayCompatible(ArrayReference array, ObjectReference value) {
      if ((convertToTargetCompatible == null) || (array == null)) {
        return value;
      }
      ArrayType type = (ArrayType) array.referenceType();
      try {
        com.sun.jdi.Type componentType = type.componentType();
        if ((componentType instanceof ReferenceType) == false) {
          return value;
        }
        return (ObjectReference) convertToTargetCompatible.invoke(value, ((ReferenceType) componentType).classObject());
      } catch (ClassNotLoadedException e) {
        return value;
      }
    }

    @SuppressWarnings("unchecked")
    public List<ObjectReference> convertToArrayCompatible(ArrayReference array, List<ObjectReference> values) {
      if ((convertToTargetCompatibleBatch == null) || (objectArrayType == null)) {
        return values;
      }
      if (values.isEmpty()) {
        return values;
      }
      ArrayType type = (ArrayType) array.referenceType();
      // Created before the component check so the finally block always has an array to unpin, the
      // early return included.
      ArrayReference inputArray = createArrayWithCollectionDisabled(objectArrayType, values.size());
      try {
        com.sun.jdi.Type componentType = type.componentType();
        if ((componentType instanceof ReferenceType) == false) {
          return values;
        }
        inputArray.setValues(values);
        ClassObjectReference componentTypeClass = ((ReferenceType) componentType).classObject();
        // invoke
        ArrayReference resultArray = (ArrayReference) convertToTargetCompatibleBatch.invoke(inputArray, componentTypeClass);
        return (List<ObjectReference>) (List) resultArray.getValues();
      } catch (Exception e) {
        log.log("Failed to perform batch conversion");
        log.error(e);
        return values;
      } finally {
        inputArray.enableCollection();
      }
    }

    /**
     * Pins with disableCollection directly rather than through a CollectionContext, so the caller
     * must call enableCollection; collection before pinning retries.
     */
    private ArrayReference createArrayWithCollectionDisabled(ArrayType arrayType, int size) {
      for (;;) {
        try {
          ArrayReference inputArray = arrayType.newInstance(size);
          inputArray.disableCollection();
          return inputArray;
        } catch (ObjectCollectedException e) {
          // retry
        }
      }
    }

    private SilentDebuggerInvoker getOriginalInvoker() {
      return getSilentInvoker("arrayOriginal", "([Ljava/lang/Object;)[Ljava/lang/Object;");
    }

    /**
     * Both convertToTargetCompatible invokers share a name and differ only in descriptor: one
     * value versus an Object[] batch.
     */
    private SilentDebuggerInvoker convertToTargetCompatibleInvoker() {
      return getSilentInvoker("convertToTargetCompatible", "(Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object;");
    }

    private SilentDebuggerInvoker convertToTargetCompatibleBatchInvoker() {
      return getSilentInvoker("convertToTargetCompatible", "([Ljava/lang/Object;Ljava/lang/Class;)[Ljava/lang/Object;");
    }
  }

}
