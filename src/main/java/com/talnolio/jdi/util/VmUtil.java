/*
 * Static helpers around the Java Debug Interface. They hide threads whose names begin with
 * "rebel-", and the Griffin marker type, from lists handed to callers. They map wrapped fields and
 * methods to the versions present in the target VM, and clear per-type caches kept inside
 * whichever JDI implementation is loaded. Cache clearing works through reflective handles resolved
 * once in static initializers; a handle stays null when its implementation class is absent, and
 * the matching flush or remove step then returns without effect. All thread checks go through
 * getThreadName, which retries reads that fail because the thread was collected.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ClassType;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRField;
import com.talnolio.jdi.JRMethod;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.JRWrapperProxy;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VmUtil {

  private static final Logger log = Logger.getLogger("util");

  private static final String DEBUGGER_THREAD_NAME = "rebel-debugger-thread";
  private static final String CHANGE_DETECTOR_THREAD_NAME = "rebel-change-detector-thread";
  private static final String BUILD_INFO_THREAD_NAME = "rebel-build-info";
  private static final String LOGGER_THREAD_NAME = "rebel-logger";

  // SKIP Rebel threads for access via JDI.
  public static List<ThreadReference> filterThreads(List<ThreadReference> threads) {
    // A null list, or a configuration that does not hide these threads, returns the same instance;
    // otherwise a new list is built, so the caller's list is never modified.
    if (threads == null || !Configuration.getInstance().hideRebelThreads()) {
      return threads;
    }
    List<ThreadReference> result = new ArrayList<ThreadReference>(threads.size());

    // Each element costs a name lookup through isRebelThread, which can take up to five remote
    // attempts.
    for (ThreadReference tr : threads) {
      if (!isRebelThread(tr)) {
        result.add(tr);
      }
    }

    return result;
  }

  public static String getThreadName(ThreadReference tr) {
    final StopWatch sw = StopWatchImpl.create("util#getThreadName");
    try {
      // Up to five attempts: an ObjectCollectedException only moves on to the next try, while any
      // other exception propagates after the stop watch is stopped.
      for (int i = 0; i < 5; i++) {
        try {
          return tr.name();
        }
        catch (ObjectCollectedException e) {
          // retry
        }
      }
      // uniqueID identifies the thread in the log because its name could not be read.
      log.log("Failed to get thread " + tr.getClass().getName() + "@" + tr.uniqueID() + " name in multiple attempts");
    }
    finally {
      // Runs on every exit, including the early return of the name.
      sw.stop();
    }
    return null;
  }

  public static boolean isRebelThread(ThreadReference tr) {
    String name = getThreadName(tr);
    // A null name, left after five failed attempts, never matches, so filterThreads keeps such a
    // thread; "rebel-logger" matches here and in isRebelLoggerThread.
    return name != null && name.startsWith("rebel-");
  }

  public static boolean isRebelDebuggerThread(ThreadReference tr) {
    String name = getThreadName(tr);
    // Calling equals on the constant lets a null name simply give false; the three checks below
    // work the same way.
    return DEBUGGER_THREAD_NAME.equals(name);
  }

  public static boolean isRebelChangeDetectorThread(ThreadReference tr) {
    String name = getThreadName(tr);
    return CHANGE_DETECTOR_THREAD_NAME.equals(name);
  }

  public static boolean isBuildInfoThread(ThreadReference tr) {
    String name = getThreadName(tr);
    return BUILD_INFO_THREAD_NAME.equals(name);
  }

  public static boolean isRebelLoggerThread(ThreadReference tr) {
    String name = getThreadName(tr);
    return LOGGER_THREAD_NAME.equals(name);
  }

  // filter Griffin marker
  public static <T extends ReferenceType> List<T> filterGriffinMarker(JRVirtualMachine vm, List<T> types) {
    // Null is returned as is; otherwise a new list drops every element equal to the marker, which
    // is fetched again for each element.
    if (types == null) {
      return types;
    }
    List<T> result = new ArrayList<T>(types.size());

    for (T rt : types) {
      if (!rt.equals(vm.getGriffinMarker())) {
        result.add(rt);
      }
    }
    return result;
  }

  public static Map<com.sun.jdi.Field, com.sun.jdi.Field> getTargetFields(List<? extends com.sun.jdi.Field> fields) {
    if (fields == null) {
      return null;
    }
    // LinkedHashMap keeps input order, with target fields as keys and unwrapped originals as
    // values; two inputs that resolve to the same target field collapse into one entry, and the
    // later value wins.
    Map<com.sun.jdi.Field, com.sun.jdi.Field> result = new LinkedHashMap<com.sun.jdi.Field, com.sun.jdi.Field>();
    for (com.sun.jdi.Field f : fields) {
      result.put(getTargetField(f), JRWrapper.unwrap(f));
    }
    return result;
  }

  /*
   * Returns the field unwrapped to the target JVM instrumented version of the field
   */
  public static com.sun.jdi.Field getTargetField(com.sun.jdi.Field field) {
    if (field == null) {
      return null;
    }

    // The field is lifted to its wrapper; if that is not a JRField, the argument is returned
    // exactly as given.
    com.sun.jdi.Field f = JRWrapperProxy.up(field);
    if (!(f instanceof JRField)) {
      return field;
    }
    JRField jf = (JRField) f;
    // A versioned field that has a proxy resolves to the proxy; any other JRField is unwrapped to
    // the underlying field.
    if (jf.isVersionedField() && jf.proxyField() != null) {
      return jf.proxyField();
    }
    return JRWrapper.unwrap(jf);
  }

  /**
   * Mirrors getTargetField for methods, with the same three outcomes: null, the argument itself,
   * or the proxy or unwrapped method.
   */
  public static com.sun.jdi.Method getTargetMethod(com.sun.jdi.Method method) {
    if (method == null) {
      return null;
    }
    com.sun.jdi.Method m = JRWrapperProxy.up(method);
    if (!(m instanceof JRMethod)) {
      return method;
    }
    JRMethod jm = (JRMethod) m;
    if (jm.isVersionedMethod() && jm.proxyMethod() != null) {
      return jm.proxyMethod();
    }
    return JRWrapper.unwrap(jm);
  }

  public static boolean isNotRebelVm(VirtualMachine vm) {
    // The checks run in order and the first that applies decides: a loaded Integration class gives
    // false, a loaded Thread class decides by its superclass name, and otherwise the first listed
    // thread decides.
    List<ReferenceType> classes = vm.classesByName("org.zeroturnaround.javarebel.Integration");
    if (!classes.isEmpty()) {
      return false;
    }

    classes = vm.classesByName("java.lang.Thread");
    if (!classes.isEmpty()) {
      // The cast assumes the first match for this name is a ClassType.
      ClassType threadClass = (ClassType) classes.get(0);

      return !threadClass.superclass().name().startsWith("com.talnolio.");
    }

    // With no threads at all the result stays false.
    boolean allThreadsRunning = false;
    // Only the first thread is checked for being suspended
    List<ThreadReference> threads = vm.allThreads();
    Iterator<ThreadReference> iterator = threads.iterator();
    if (iterator.hasNext()) {
      ThreadReference t = iterator.next();
      if (t.isSuspended()) {
        return false; // Fast exit
      }
      allThreadsRunning = true;
    }

    return allThreadsRunning;
  }

  /**
   * The list must not be null; each type is flushed on its own.
   */
  public static void flushTypes(List<ReferenceType> types) {
    for (ReferenceType rt : types) {
      flushType(rt);
    }
  }

  /**
   * Resolved once at class load, like the handles below; their getters may call log.error, so log
   * must be declared above them. A missing class yields null silently, while any other failure is
   * logged and also yields null.
   */
  private static Method typeFlushMethodSun = getTypeFlushMethodSun();

  private static Method getTypeFlushMethodSun() {
    try {
      Class<?> c = Class.forName("com.sun.tools.jdi.ReferenceTypeImpl");
      Method m = c.getDeclaredMethod("noticeRedefineClass");
      m.setAccessible(true);
      return m;
    }
    catch (ClassNotFoundException e) {
      return null;
    }
    catch (Exception e) {
      log.error(e);
    }
    return null;
  }

  private static Method typeFlushMethodJetbrains = getTypeFlushMethodJetbrains();

  private static Method getTypeFlushMethodJetbrains() {
    try {
      Class<?> c = Class.forName("com.jetbrains.jdi.ReferenceTypeImpl");
      Method m = c.getDeclaredMethod("noticeRedefineClass");
      m.setAccessible(true);
      return m;
    }
    catch (ClassNotFoundException e) {
      return null;
    }
    catch (Exception e) {
      log.error(e);
    }
    return null;
  }

  /**
   * Handle to the VM-level map of cached reference types; flushTypeEclipse needs both it and
   * typeIdMethoddEclipse.
   */
  private static Field typeCacheFielddEclipse = getTypeCacheFielddEclipse();

  private static Field getTypeCacheFielddEclipse() {
    try {
      Class<?> c = Class.forName("org.eclipse.jdi.internal.VirtualMachineImpl");
      Field f = c.getDeclaredField("fCachedReftypes");
      f.setAccessible(true);
      return f;
    }
    catch (ClassNotFoundException e) {
      return null;
    }
    catch (Exception e) {
      log.error(e);
    }
    return null;
  }

  private static Method typeIdMethoddEclipse = getTypeIdMethoddEclipse();

  private static Method getTypeIdMethoddEclipse() {
    try {
      Class<?> c = Class.forName("org.eclipse.jdi.internal.ReferenceTypeImpl");
      Method m = c.getDeclaredMethod("getRefTypeID");
      m.setAccessible(true);
      return m;
    }
    catch (ClassNotFoundException e) {
      return null;
    }
    catch (Exception e) {
      log.error(e);
    }
    return null;
  }

  /**
   * All three run for every type, but each acts only when rt's runtime class lies in its own
   * package, and each swallows failures, so a flush can silently do nothing.
   */
  public static void flushType(ReferenceType rt) {
    flushTypeSun(rt);
    flushTypeJetbrains(rt);
    flushTypeEclipse(rt);
  }

  private static void flushTypeSun(ReferenceType rt) {
    if (typeFlushMethodSun == null) {
      return;
    }
    // The method is invoked only on instances of this implementation's own classes; a type whose
    // class is in another package is skipped.
    if (!rt.getClass().getName().startsWith("com.sun.tools.jdi")) {
      return;
    }
    try {
      typeFlushMethodSun.invoke(rt);
    }
    catch (Exception e) {
      // ignore
    }
  }

  private static void flushTypeJetbrains(ReferenceType rt) {
    try {
      if (typeFlushMethodJetbrains == null) {
        return;
      }
      if (!rt.getClass().getName().startsWith("com.jetbrains.jdi")) {
        return;
      }
      typeFlushMethodJetbrains.invoke(rt);
    }
    catch (Exception e) {
      // ignore
    }
  }
  
  private static void flushTypeEclipse(ReferenceType rt) {
    if (typeCacheFielddEclipse == null || typeIdMethoddEclipse == null) {
      return;
    }
    if (!rt.getClass().getName().startsWith("org.eclipse.jdi.internal")) {
      return;
    }
    try {
      // Get the cache of reference types
      Object cache = typeCacheFielddEclipse.get(rt.virtualMachine());
      Method m = cache.getClass().getDeclaredMethod("remove", new Class[] { Object.class });
      // calls fCachedReftypes.remove(this.getRefTypeID())
      m.invoke(cache, typeIdMethoddEclipse.invoke(rt));
    }
    catch (Exception e) {
      // ignore
    }
  }

  private static Method typeRemoveMethodSun = getTypeRemoveMethodSun();

  private static Method getTypeRemoveMethodSun() {
    try {
      Class<?> c = Class.forName("com.sun.tools.jdi.VirtualMachineImpl");
      Method m = c.getDeclaredMethod("removeReferenceType", new Class[] { String.class });
      m.setAccessible(true);
      return m;
    }
    catch (ClassNotFoundException e) {
      return null;
    }
    catch (Exception e) {
      log.error(e);
    }
    return null;
  }

  /**
   * The vm is read before the handle check. The type is removed by its JNI signature, for example
   * Ljava/lang/String; for String.
   */
  public static void removeReferenceType(ReferenceType rt) {
    VirtualMachine vm = rt.virtualMachine();
    if (typeRemoveMethodSun == null) {
      return;
    }
    // The guard tests the VM's class, not the type's, so the VM must be the implementation's own
    // object.
    if (!vm.getClass().getName().startsWith("com.sun.tools.jdi")) {
      return;
    }
    try {
      typeRemoveMethodSun.invoke(vm, new Object[] { rt.signature() });
    }
    catch (Exception e) {
      // ignore
    }
  }

  public static boolean popToProxyFrame() {
    // True when any frame on the current thread's stack belongs to a class whose name contains
    // JavaHotCodeReplaceManager; frame order does not matter.
    StackTraceElement[] trace = Thread.currentThread().getStackTrace();
    for (StackTraceElement st : trace) {
      String s = st.getClassName();
      if (s != null && s.contains("JavaHotCodeReplaceManager")) {
        return true;
      }
    }
    return false;
  }

  public static boolean isEclipseVMImpl(VirtualMachine vm) {
    if (vm == null) {
      return false;
    }

    // A wrapper is looked through one level by underlying(), so both a wrapped and a bare
    // VirtualMachineImpl give true.
    if (vm instanceof JRVirtualMachine) {
      return "org.eclipse.jdi.internal.VirtualMachineImpl".equals(((JRVirtualMachine) vm).underlying().getClass().getName());
    }
    return "org.eclipse.jdi.internal.VirtualMachineImpl".equals(vm.getClass().getName());

  }

  /**
   * Returns the suspend policy of the event set as a name, for logging.
   */
  public static String getSuspendPolicy(EventSet eventSet) {
    int policy = eventSet.suspendPolicy();
    // Any value outside the three JDI constants throws IllegalArgumentException carrying the
    // number.
    switch (policy) {
    case EventRequest.SUSPEND_NONE:
      return "NONE";
    case EventRequest.SUSPEND_EVENT_THREAD:
      return "THREAD";
    case EventRequest.SUSPEND_ALL:
      return "ALL";
    default:
      throw new IllegalArgumentException(String.valueOf(policy));
    }
  }
  
  public static String identityToString(Object obj) {
    if(obj == null) {
      return "null";
    }
    // The identity hash is used, so an overridden hashCode or toString on obj is never called; an
    // identity hash of 255 prints as "@ff".
    return obj.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(obj));
  }

}
