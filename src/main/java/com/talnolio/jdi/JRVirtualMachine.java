package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.BooleanType;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteType;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharType;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatType;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerType;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.LongType;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VoidType;
import com.sun.jdi.VoidValue;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.request.EventRequestManager;
import com.talnolio.jdi.array.NopArrayHandler;
import com.talnolio.jdi.array.ProxyArrayHandler;
import com.talnolio.jdi.event.JREventWrapper;
import com.talnolio.jdi.proxy.SunObjectReferenceProxyFactory;
import com.talnolio.jdi.request.JRRequestWrapper;
import com.talnolio.jdi.util.BreakPointAccessor;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.RebelBreakpointManager;
import com.talnolio.jdi.util.RebelClassPrepareManager;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.RebelEventManager;
import com.talnolio.jdi.util.RebelMethodBreakpointManager;
import com.talnolio.jdi.util.RebelStepManager;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * The debugged VM as the IDE sees it: hands out wrappers of everything, leaves out what JRebel adds (reloaded versions
 * of classes, its threads) and keeps the IDE's requests working on reloaded classes.
 */
public class JRVirtualMachine extends JRMirror implements VirtualMachine {

  private static final Logger log = Logger.getLogger("vm");

  private final RebelBreakpointManager breakpointManager = new RebelBreakpointManager(this);
  private final RebelClassPrepareManager classPrepareManager = new RebelClassPrepareManager(this);
  private final RebelStepManager stepManager = new RebelStepManager(this);
  private final RebelMethodBreakpointManager methodBreakpointManager = new RebelMethodBreakpointManager(this);
  private final RebelEventManager eventManager = new RebelEventManager(this);
  private final BreakPointAccessor breakpointAccessor = new BreakPointAccessor(this);

  private final Map<Object, JRMirror> mirrors = new HashMap<Object, JRMirror>();
  private final Map<ReferenceType, Boolean> reloadableTypes = Collections.synchronizedMap(new HashMap<ReferenceType, Boolean>());
  private final Set<String> reloadedClasses = Collections.synchronizedSet(new HashSet<String>());
  private final Set<JRThreadStateListener> threadStateListeners =
      Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<JRThreadStateListener, Boolean>()));
  private final Object threadLock = new Object();
  private final boolean rebelPresent;

  private volatile EventQueue eventQueue;
  private volatile EventRequestManager eventRequestManager;
  private volatile boolean reloaded;
  private volatile DebuggerIntegration debuggerIntegration;
  private volatile ThreadReference debuggerThread;
  private volatile ReferenceType griffinMarker;
  private volatile ReferenceType griffinObject;
  private volatile List<String> griffinStackTraceClasses = Collections.emptyList();

  public JRVirtualMachine(VirtualMachine underlying) {
    super(null, underlying);
    this.rebelPresent = !VmUtil.isNotRebelVm(underlying);
    if (log.isEnabled()) {
      log.log("wrapped " + underlying.name() + " " + underlying.version() + ", JRebel present: " + rebelPresent);
    }
  }

  @Override
  public VirtualMachine underlying() {
    return (VirtualMachine) super.underlying();
  }

  @Override
  public JRVirtualMachine jrVirtualMachine() {
    return this;
  }

  @Override
  public VirtualMachine virtualMachine() {
    return JRWrapper.p(this);
  }

  // managers

  public RebelBreakpointManager breakpointManager() {
    return breakpointManager;
  }

  public RebelClassPrepareManager classPrepareManager() {
    return classPrepareManager;
  }

  public RebelStepManager stepManager() {
    return stepManager;
  }

  public RebelMethodBreakpointManager methodBreakpointManager() {
    return methodBreakpointManager;
  }

  public RebelEventManager eventManager() {
    return eventManager;
  }

  public BreakPointAccessor breakpointAccessor() {
    return breakpointAccessor;
  }

  // JRebel's helper in the debugged VM

  public DebuggerIntegration getDebuggerIntegration() {
    return debuggerIntegration;
  }

  public boolean isDebuggerIntegrationSet() {
    return debuggerIntegration != null;
  }

  public void attachSuccess(DebuggerIntegration di) {
    debuggerIntegration = di;
    rebelTypesChanged();
  }

  public void attachCompleted() {
    log.log("attach to JRebel completed, integration " + (debuggerIntegration != null ? "set" : "not set"));
  }

  public void setDebuggerThread(ThreadReference thread) {
    debuggerThread = thread;
  }

  public Object threadLock() {
    return threadLock;
  }

  public boolean canDisbleGC() {
    return underlying().canBeModified();
  }

  // JRebel's own classes in the debugged VM

  public void setGriffinMarker(ReferenceType marker) {
    griffinMarker = marker;
  }

  public ReferenceType getGriffinMarker() {
    return griffinMarker;
  }

  public void setGriffinObject(ReferenceType object) {
    griffinObject = object;
  }

  public boolean isGriffinObject(String className) {
    ReferenceType o = griffinObject;
    return o != null && o.name().equals(className);
  }

  public boolean isGriffinObject(ReferenceType type) {
    return type != null && isGriffinObject(type.name());
  }

  public void setGriffinStackTraceClasses(List<ReferenceType> classes) {
    List<String> names = new ArrayList<String>();
    if (classes != null) {
      for (ReferenceType rt : classes) {
        names.add(rt.name());
      }
    }
    griffinStackTraceClasses = names;
  }

  public List<String> getGriffinStackTraceClasses() {
    return griffinStackTraceClasses;
  }

  // reloading

  public boolean isRebelPresent() {
    return rebelPresent || debuggerIntegration != null;
  }

  public boolean hasReloaded() {
    return reloaded;
  }

  /** Whether JRebel may reload the class: as its helper says, or else if a reloaded version of it was seen. */
  public boolean isReloadableType(ReferenceType rt) {
    rt = JRWrapper.unwrap(rt);
    if (RebelConventions.isVersionedClassName(rt.name())) {
      return true;
    }
    DebuggerIntegration di = getDebuggerIntegration();
    if (di == null) {
      return reloadedClasses.contains(rt.name());
    }
    Boolean result = reloadableTypes.get(rt);
    if (result == null) {
      result = di.isReloadableClass(rt);
      reloadableTypes.put(rt, result);
    }
    return result;
  }

  /** The version of the class that runs now. */
  public ReferenceType getCurrentType(ReferenceType rt) {
    rt = JRWrapper.unwrap(rt);
    DebuggerIntegration di = getDebuggerIntegration();
    if (di != null && reloaded && isReloadableType(rt)) {
      ReferenceType current = di.getCurrentClass(rt);
      if (current != null) {
        return current;
      }
    }
    return rt;
  }

  /** The original class of a reloaded version; other classes as they are. */
  public ReferenceType proxyType(ReferenceType rt) {
    rt = JRWrapper.unwrap(rt);
    if (rt == null || !RebelConventions.isVersionedClassName(rt.name())) {
      return rt;
    }
    ReferenceType result = null;
    for (ReferenceType t : underlying().classesByName(RebelConventions.originalClassName(rt.name()))) {
      if (result == null || Objects.equals(t.classLoader(), rt.classLoader())) {
        result = t;
      }
    }
    return result != null ? result : rt;
  }

  /** Of the given classes, the newest version of each (wrapped). */
  public List<ReferenceType> latestTypes(List<ReferenceType> types) {
    Map<String, ReferenceType> latest = new LinkedHashMap<String, ReferenceType>();
    for (ReferenceType rt : types) {
      String original = RebelConventions.originalClassName(rt.name());
      ReferenceType other = latest.get(original);
      if (other == null || version(rt.name()) > version(other.name())) {
        latest.put(original, rt);
      }
    }
    return JRWrapper.wrapReferenceTypes(this, latest.values());
  }

  private static int version(String className) {
    int i = className.lastIndexOf(RebelConventions.VERSIONED_NAME_INSERT);
    if (i == -1) {
      return 0;
    }
    try {
      return Integer.parseInt(className.substring(i + RebelConventions.VERSIONED_NAME_INSERT.length()));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * A new version of a class was loaded: JRebel changed the original class too, so what is known of it is read anew
   * and its breakpoints are set again.
   */
  public void classReloaded(ReferenceType versionedType) {
    reloaded = true;
    ReferenceType original = proxyType(versionedType);
    reloadedClasses.add(original.name());
    log.log("reloaded " + original.name() + " as " + versionedType.name());
    VmUtil.flushType(original);
    JRMirror m = cachedOrNull(original);
    if (m instanceof JRReferenceType) {
      ((JRReferenceType) m).setFieldsCache(null);
      ((JRReferenceType) m).setMethodsCache(null);
    }
    breakpointManager.resubmitBreakpoints(original);
    Configuration.getInstance().removeCacedData();
  }

  private void rebelTypesChanged() {
    reloadableTypes.clear();
    synchronized (mirrors) {
      mirrors.clear();
    }
  }

  public void registerThreadStateListener(JRThreadStateListener listener) {
    threadStateListeners.add(listener);
  }

  public void threadStateChanged() {
    List<JRThreadStateListener> listeners;
    synchronized (threadStateListeners) {
      listeners = new ArrayList<JRThreadStateListener>(threadStateListeners);
    }
    for (JRThreadStateListener l : listeners) {
      l.threadStateMayHaveChanged();
    }
  }

  // wrapper factories

  @SuppressWarnings("unchecked")
  /** The wrapper made for the underlying mirror before, or the one the factory makes now (outside the lock). */
  private <T extends JRMirror> T cached(Object underlying, Supplier<T> factory) {
    JRMirror m = cachedOrNull(underlying);
    if (m != null) {
      return (T) m;
    }
    T created = factory.get();
    synchronized (mirrors) {
      m = mirrors.get(underlying);
      if (m == null) {
        mirrors.put(underlying, created);
        return created;
      }
      return (T) m;
    }
  }

  private JRMirror cachedOrNull(Object underlying) {
    synchronized (mirrors) {
      return mirrors.get(underlying);
    }
  }

  public VoidType voidType(VoidType t) {
    return new JRVoidType(this, t);
  }

  public BooleanType booleanType(BooleanType t) {
    return new JRBooleanType(this, t);
  }

  public ByteType byteType(ByteType t) {
    return new JRByteType(this, t);
  }

  public CharType charType(CharType t) {
    return new JRCharType(this, t);
  }

  public DoubleType doubleType(DoubleType t) {
    return new JRDoubleType(this, t);
  }

  public FloatType floatType(FloatType t) {
    return new JRFloatType(this, t);
  }

  public IntegerType integerType(IntegerType t) {
    return new JRIntegerType(this, t);
  }

  public LongType longType(LongType t) {
    return new JRLongType(this, t);
  }

  public ShortType shortType(ShortType t) {
    return new JRShortType(this, t);
  }

  public ArrayType arrayType(ArrayType t) {
    return cached(t, () -> new JRArrayType(this, t));
  }

  public ClassType classType(ClassType t, String fakeName) {
    if (fakeName != null) {
      return new JRClassType(this, t, fakeName);
    }
    return cached(t, () -> new JRClassType(this, t));
  }

  public InterfaceType interfaceType(InterfaceType t, String fakeName) {
    if (fakeName != null) {
      return new JRInterfaceType(this, t, fakeName);
    }
    return cached(t, () -> new JRInterfaceType(this, t));
  }

  public Field field(Field f) {
    return cached(f, () -> new JRField(this, f));
  }

  public Method method(Method method) {
    return cached(method, () -> new JRMethod(this, method));
  }

  public BooleanValue booleanValue(BooleanValue v) {
    return new JRBooleanValue(this, v);
  }

  public ByteValue byteValue(ByteValue v) {
    return new JRByteValue(this, v);
  }

  public CharValue charValue(CharValue v) {
    return new JRCharValue(this, v);
  }

  public DoubleValue doubleValue(DoubleValue v) {
    return new JRDoubleValue(this, v);
  }

  public FloatValue floatValue(FloatValue v) {
    return new JRFloatValue(this, v);
  }

  public IntegerValue integerValue(IntegerValue v) {
    return new JRIntegerValue(this, v);
  }

  public LongValue longValue(LongValue v) {
    return new JRLongValue(this, v);
  }

  public ShortValue shortValue(ShortValue v) {
    return new JRShortValue(this, v);
  }

  public VoidValue voidValue(VoidValue v) {
    return new JRVoidValue(this, v);
  }

  public ObjectReference objectReference(ObjectReference or) {
    return new JRObjectReference(this, or);
  }

  public ArrayReference arrayReference(ArrayReference ar) {
    if (!Configuration.getInstance().handleFields()) {
      return new JRNaiveArrayReference(this, ar);
    }
    return new JRArrayReference(this, ar, isRebelPresent() ? new ProxyArrayHandler(this, ar) : new NopArrayHandler(ar));
  }

  public ClassLoaderReference classLoaderReference(ClassLoaderReference clr) {
    return new JRClassLoaderReference(this, clr);
  }

  public ClassObjectReference classObjectReference(ClassObjectReference cor) {
    return new JRClassObjectReference(this, cor);
  }

  public StringReference stringReference(StringReference sr) {
    return new JRStringReference(this, sr);
  }

  public ThreadGroupReference threadGroupReference(ThreadGroupReference tgr) {
    return new JRThreadGroupReference(this, tgr);
  }

  public ThreadReference threadReference(ThreadReference tr) {
    return cached(tr, () -> new JRThreadReference(this, tr));
  }

  public LocalVariable localVariable(LocalVariable l) {
    return new JRLocalVariable(this, l);
  }

  public Location location(Location l) {
    return new JRLocation(this, l);
  }

  public MonitorInfo monitorInfo(MonitorInfo mi) {
    return new JRMonitorInfo(this, mi);
  }

  public StackFrame stackFrame(StackFrame sf, int level) {
    return new JRStackFrame(this, sf, level);
  }

  /**
   * Called (reflectively) by the proxy of the JDI implementation's VM for the object mirrors it makes: these take
   * values of reloaded classes too.
   */
  @SuppressWarnings("unused")
  private ObjectReference wrapObjectReference(ObjectReference or) {
    return SunObjectReferenceProxyFactory.wrap(or);
  }

  // VirtualMachine

  public List<ReferenceType> classesByName(String className) {
    return JRWrapper.wrapReferenceTypes(this, hideRebelClasses(underlying().classesByName(className)));
  }

  public List<ReferenceType> allClasses() {
    return JRWrapper.wrapReferenceTypes(this, hideRebelClasses(underlying().allClasses()));
  }

  private List<ReferenceType> hideRebelClasses(List<ReferenceType> types) {
    if (!Configuration.getInstance().hideRebelClasses()) {
      return types;
    }
    List<ReferenceType> result = new ArrayList<ReferenceType>(types.size());
    for (ReferenceType rt : VmUtil.filterGriffinMarker(this, types)) {
      if (!RebelConventions.isRebelClassName(rt.name())) {
        result.add(rt);
      }
    }
    return result;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void redefineClasses(Map<? extends ReferenceType, byte[]> classToBytes) {
    Map<ReferenceType, byte[]> unwrapped = new HashMap<ReferenceType, byte[]>();
    for (Map.Entry<? extends ReferenceType, byte[]> e : classToBytes.entrySet()) {
      unwrapped.put(JRWrapper.unwrap(e.getKey()), e.getValue());
    }
    underlying().redefineClasses(unwrapped);
    threadStateChanged();
  }

  public List<ThreadReference> allThreads() {
    return JRWrapper.wrapThreadReferences(this, VmUtil.filterThreads(underlying().allThreads()));
  }

  public void suspend() {
    underlying().suspend();
  }

  public void resume() {
    threadStateChanged();
    underlying().resume();
  }

  public List<ThreadGroupReference> topLevelThreadGroups() {
    return JRWrapper.wrapThreadGroupReferences(this, underlying().topLevelThreadGroups());
  }

  public EventQueue eventQueue() {
    if (eventQueue == null) {
      synchronized (this) {
        if (eventQueue == null) {
          eventQueue = JREventWrapper.wrap(this, underlying().eventQueue());
        }
      }
    }
    return eventQueue;
  }

  public EventRequestManager eventRequestManager() {
    if (eventRequestManager == null) {
      synchronized (this) {
        if (eventRequestManager == null) {
          eventRequestManager = JRRequestWrapper.wrap(this, underlying().eventRequestManager());
        }
      }
    }
    return eventRequestManager;
  }

  public BooleanValue mirrorOf(boolean value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public ByteValue mirrorOf(byte value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public CharValue mirrorOf(char value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public ShortValue mirrorOf(short value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public IntegerValue mirrorOf(int value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public LongValue mirrorOf(long value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public FloatValue mirrorOf(float value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public DoubleValue mirrorOf(double value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public StringReference mirrorOf(String value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public VoidValue mirrorOfVoid() {
    return JRWrapper.wrap(this, underlying().mirrorOfVoid());
  }

  public Process process() {
    return underlying().process();
  }

  public void dispose() {
    underlying().dispose();
  }

  public void exit(int exitCode) {
    underlying().exit(exitCode);
  }

  public boolean canWatchFieldModification() {
    return underlying().canWatchFieldModification();
  }

  public boolean canWatchFieldAccess() {
    return underlying().canWatchFieldAccess();
  }

  public boolean canGetBytecodes() {
    return underlying().canGetBytecodes();
  }

  public boolean canGetSyntheticAttribute() {
    return underlying().canGetSyntheticAttribute();
  }

  public boolean canGetOwnedMonitorInfo() {
    return underlying().canGetOwnedMonitorInfo();
  }

  public boolean canGetCurrentContendedMonitor() {
    return underlying().canGetCurrentContendedMonitor();
  }

  public boolean canGetMonitorInfo() {
    return underlying().canGetMonitorInfo();
  }

  public boolean canUseInstanceFilters() {
    return underlying().canUseInstanceFilters();
  }

  public boolean canRedefineClasses() {
    return underlying().canRedefineClasses();
  }

  public boolean canAddMethod() {
    return underlying().canAddMethod();
  }

  public boolean canUnrestrictedlyRedefineClasses() {
    return underlying().canUnrestrictedlyRedefineClasses();
  }

  public boolean canPopFrames() {
    return underlying().canPopFrames();
  }

  public boolean canGetSourceDebugExtension() {
    return underlying().canGetSourceDebugExtension();
  }

  public boolean canRequestVMDeathEvent() {
    return underlying().canRequestVMDeathEvent();
  }

  public boolean canGetMethodReturnValues() {
    return underlying().canGetMethodReturnValues();
  }

  public boolean canGetInstanceInfo() {
    return underlying().canGetInstanceInfo();
  }

  public boolean canUseSourceNameFilters() {
    return underlying().canUseSourceNameFilters();
  }

  public boolean canForceEarlyReturn() {
    return underlying().canForceEarlyReturn();
  }

  public boolean canBeModified() {
    return underlying().canBeModified();
  }

  public boolean canRequestMonitorEvents() {
    return underlying().canRequestMonitorEvents();
  }

  public boolean canGetMonitorFrameInfo() {
    return underlying().canGetMonitorFrameInfo();
  }

  public boolean canGetClassFileVersion() {
    return underlying().canGetClassFileVersion();
  }

  public boolean canGetConstantPool() {
    return underlying().canGetConstantPool();
  }

  public void setDefaultStratum(String stratum) {
    underlying().setDefaultStratum(stratum);
  }

  public String getDefaultStratum() {
    return underlying().getDefaultStratum();
  }

  @SuppressWarnings("unchecked")
  public long[] instanceCounts(List<? extends ReferenceType> refTypes) {
    return underlying().instanceCounts(JRWrapper.unwrapReferenceTypes(refTypes));
  }

  public String description() {
    return underlying().description();
  }

  public String version() {
    return underlying().version();
  }

  public String name() {
    return underlying().name();
  }

  public void setDebugTraceMode(int traceFlags) {
    underlying().setDebugTraceMode(traceFlags);
  }
}
