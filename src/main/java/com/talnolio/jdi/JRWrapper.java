/*
 * Static helpers that turn raw JDI mirrors into this package's wrapper objects and turn wrappers
 * back into raw mirrors. Each single-item wrap returns null for a null argument, picks the
 * concrete JDI subtype with an instanceof chain, and asks the matching factory method on a
 * JRVirtualMachine for the wrapper. The list helpers run those per element into a new list in the
 * same order. Unwrapping first strips a proxy through JRWrapperProxy and then swaps a JRMirror for
 * its underlying object. Several list and field helpers time themselves with a StopWatch that is
 * stopped in a finally block, so early returns and exceptions still stop it.
 */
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
import com.sun.jdi.Mirror;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveType;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.VoidType;
import com.sun.jdi.VoidValue;
import com.talnolio.jdi.util.StopWatch;
import com.talnolio.jdi.util.StopWatchImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JRWrapper {

    private static final Field sunVmField = null;

    // wraps a JRMirror in a proxy over its underlying object
    public static <T> T p(T v) {
        // Values that are not JRMirror instances, null included, come back unchanged, so calling
        // this on an already raw JDI object is harmless.
        return JRWrapperProxy.p(v);
    }

    /**
     * The cast to T is unchecked because underlying() is only known to return the mirror's raw
     * counterpart, which callers rely on being of the same JDI interface as the wrapper.
     */
    @SuppressWarnings("unchecked")
    public static <T> T unwrap(T v) {
        // The proxy layer is removed before the JRMirror test, so a proxied wrapper is reduced to
        // its raw object in one call; a plain raw mirror passes through both steps unchanged.
        v = JRWrapperProxy.up(v);
        if (v instanceof JRMirror) {
            return (T) ((JRMirror) v).underlying();
        }
        return v;
    }

    /**
     * True for either form a wrapper can take, a proxy made by JRWrapperProxy or a bare JRMirror,
     * so callers need not know which one they hold.
     */
    public static boolean isWrapped(Object v) {
        return JRWrapperProxy.isWrappedProxy(v) || (v instanceof JRMirror);
    }

    /**
     * Dispatches on the JDI type family; only the void branch routes its result through p, while
     * primitive and reference results are returned as the JRVirtualMachine factories give them.
     * Any Type outside these three families raises IllegalArgumentException.
     */
    public static Type wrap(JRVirtualMachine jrVm, Type type) {
        if (type == null) {
            return null;
        } else if (type instanceof VoidType) {
            return p(jrVm.voidType((VoidType) type));
        } else if (type instanceof PrimitiveType) {
            return wrap(jrVm, (PrimitiveType) type);
        } else if (type instanceof ReferenceType) {
            return wrap(jrVm, (ReferenceType) type);
        } else {
            throw new IllegalArgumentException("unknow type " + type);
        }
    }

    /**
     * A null element stays null in the result because wrap(Type) maps null to null; the result is
     * a fresh list, so the caller's list is never modified.
     */
    public static List<Type> wrapTypes(JRVirtualMachine jrVm, List<Type> types) {
        if (types == null) {
            return null;
        }

        List<Type> result = new ArrayList<Type>();
        for (Type type : types) {
            result.add(wrap(jrVm, type));
        }
        return result;

    }

    /**
     * Reached from wrap(Type) because the cast to PrimitiveType selects this private overload at
     * compile time; each of the eight JDI primitive kinds maps to its own factory on the
     * JRVirtualMachine.
     */
    private static PrimitiveType wrap(JRVirtualMachine jrVm, PrimitiveType type) {
        if (type == null) {
            return null;
        } else if (type instanceof BooleanType) {
            return jrVm.booleanType((BooleanType) type);
        } else if (type instanceof ByteType) {
            return jrVm.byteType((ByteType) type);
        } else if (type instanceof CharType) {
            return jrVm.charType((CharType) type);
        } else if (type instanceof DoubleType) {
            return jrVm.doubleType((DoubleType) type);
        } else if (type instanceof FloatType) {
            return jrVm.floatType((FloatType) type);
        } else if (type instanceof IntegerType) {
            return jrVm.integerType((IntegerType) type);
        } else if (type instanceof LongType) {
            return jrVm.longType((LongType) type);
        } else if (type instanceof ShortType) {
            return jrVm.shortType((ShortType) type);
        } else {
            throw new IllegalArgumentException("unknow type " + type);
        }
    }

    /**
     * The name is forwarded only to the class and interface wrappers; an ArrayType ignores it and
     * goes straight to arrayType.
     */
    public static ReferenceType wrap(JRVirtualMachine jrVm, ReferenceType rt, String fakeName) {
        if (rt == null) {
            return null;
        } else if (rt instanceof ArrayType) {
            return jrVm.arrayType((ArrayType) rt);
        } else if (rt instanceof ClassType) {
            return wrap(jrVm, (ClassType) rt, fakeName);
        } else if (rt instanceof InterfaceType) {
            return wrap(jrVm, (InterfaceType) rt, fakeName);
        } else {
            throw new IllegalArgumentException("unknow referece type " + rt);
        }
    }

    /**
     * Same as the three-argument form with a null name.
     */
    public static ReferenceType wrap(JRVirtualMachine jrVm, ReferenceType rt) {
        return wrap(jrVm, rt, null);
    }

    /**
     * Every element is wrapped with the same name, so a non-null fakeName is applied to all class
     * and interface types in the collection.
     */
    public static List<ReferenceType> wrapReferenceTypes(JRVirtualMachine jrVm, Collection<ReferenceType> referenceTypes, String fakeName) {
        StopWatch watch = StopWatchImpl.create("JRWrapper#wrapReferenceTypes");
        try {
            if (referenceTypes == null) {
                return null;
            }

            List<ReferenceType> result = new ArrayList<ReferenceType>();
            for (ReferenceType referenceType : referenceTypes) {
                result.add(wrap(jrVm, referenceType, fakeName));
            }
            return result;
        } finally {
            watch.stop();
        }
    }

    /**
     * Null-name form of the collection wrapper.
     */
    public static List<ReferenceType> wrapReferenceTypes(JRVirtualMachine jrVm, Collection<ReferenceType> referenceTypes) {
        return wrapReferenceTypes(jrVm, referenceTypes, null);
    }

    /**
     * Each element goes through unwrap, so proxies and JRMirror wrappers become raw types while
     * raw types pass through; the list is presized to the input size.
     */
    public static List<? extends ReferenceType> unwrapReferenceTypes(List<? extends ReferenceType> referenceTypes) {
        if (referenceTypes == null) {
            return null;
        }

        List<ReferenceType> result = new ArrayList<ReferenceType>(referenceTypes.size());
        for (ReferenceType referenceType : referenceTypes) {
            result.add(unwrap(referenceType));
        }
        return result;

    }

    /**
     * The name is handed to classType together with the raw type; the two-argument overload below
     * passes null.
     */
    public static ClassType wrap(JRVirtualMachine jrVm, ClassType ct, String fakeName) {
        if (ct == null) {
            return null;
        } else {
            return jrVm.classType(ct, fakeName);
        }

    }

    public static ClassType wrap(JRVirtualMachine jrVm, ClassType ct) {
        return wrap(jrVm, ct, null);
    }

    /**
     * Uses the two-argument wrap, so every class type here is wrapped with a null name.
     */
    public static List<ClassType> wrapClassTypes(JRVirtualMachine jrVm, List<ClassType> classTypes) {
        StopWatch watch = StopWatchImpl.create("JRWrapper#wrapClassTypes");
        try {
            if (classTypes == null) {
                return null;
            }

            List<ClassType> result = new ArrayList<ClassType>();
            for (ClassType classType : classTypes) {
                result.add(wrap(jrVm, classType));
            }
            return result;
        } finally {
            watch.stop();
        }
    }

    public static InterfaceType wrap(JRVirtualMachine jrVm, InterfaceType it, String fakeName) {
        if (it == null) {
            return null;
        } else {
            return jrVm.interfaceType(it, fakeName);
        }
    }

    public static InterfaceType wrap(JRVirtualMachine jrVm, InterfaceType it) {
        return wrap(jrVm, it, null);
    }

    /**
     * Like wrapClassTypes, each interface is wrapped with a null name.
     */
    public static List<InterfaceType> wrapInterfaceTypes(JRVirtualMachine jrVm, List<InterfaceType> classTypes) {
        if (classTypes == null) {
            return null;
        }

        List<InterfaceType> result = new ArrayList<InterfaceType>();
        for (InterfaceType classType : classTypes) {
            result.add(wrap(jrVm, classType));
        }
        return result;
    }

    /**
     * Each call is timed on its own, so wrapFields produces one outer timing plus one per element.
     */
    public static com.sun.jdi.Field wrap(JRVirtualMachine jrVm, com.sun.jdi.Field f) {
        StopWatch watch = StopWatchImpl.create("JRWrapper#wrapField");
        try {
            if (f == null) {
                return null;
            } else {
                return jrVm.field(f);
            }
        } finally {
            watch.stop();
        }
    }

    /**
     * Result list is presized to the input size; order is kept.
     */
    public static List<com.sun.jdi.Field> wrapFields(JRVirtualMachine jrVm, List<com.sun.jdi.Field> fields) {
        StopWatch watch = StopWatchImpl.create("JRWrapper#wrapFields");
        try {
            if (fields == null) {
                return null;
            }

            List<com.sun.jdi.Field> result = new ArrayList<com.sun.jdi.Field>(fields.size());
            for (com.sun.jdi.Field f : fields) {
                result.add(wrap(jrVm, f));
            }
            return result;
        } finally {
            watch.stop();
        }
    }

    /**
     * Inverse of wrapFields; raw fields in the input are returned unchanged by unwrap.
     */
    public static List<? extends com.sun.jdi.Field> unwrapFields(List<? extends com.sun.jdi.Field> fields) {
        StopWatch watch = StopWatchImpl.create("JRWrapper#unwrapFields");
        try {
            if (fields == null) {
                return null;
            }

            List<com.sun.jdi.Field> result = new ArrayList<com.sun.jdi.Field>(fields.size());
            for (com.sun.jdi.Field f : fields) {
                result.add(unwrap(f));
            }
            return result;
        } finally {
            watch.stop();
        }
    }

    /**
     * A null method yields null; any other goes to jrVm.method.
     */
    public static Method wrap(JRVirtualMachine jrVm, Method m) {
        if (m == null) {
            return null;
        } else {
            return jrVm.method(m);
        }
    }

    /**
     * Order of methods is kept and null elements stay null.
     */
    public static List<Method> wrapMethods(JRVirtualMachine jrVm, List<Method> methods) {
        if (methods == null) {
            return null;
        }

        List<Method> result = new ArrayList<Method>(methods.size());
        for (Method m : methods) {
            result.add(wrap(jrVm, m));
        }
        return result;
    }

    /**
     * VoidValue is tested before PrimitiveValue and both before ObjectReference; any other Value
     * kind raises IllegalArgumentException.
     */
    public static Value wrap(JRVirtualMachine jrVm, Value value) {
        if (value == null) {
            return null;
        } else if (value instanceof VoidValue) {
            return wrap(jrVm, (VoidValue) value);
        } else if (value instanceof PrimitiveValue) {
            return wrap(jrVm, (PrimitiveValue) value);
        } else if (value instanceof ObjectReference) {
            return wrap(jrVm, (ObjectReference) value);
        } else {
            throw new IllegalArgumentException("unknow value " + value);
        }
    }

    /**
     * Mixed lists are fine: each element is dispatched on its own runtime kind through
     * wrap(Value).
     */
    public static List<Value> wrapValues(JRVirtualMachine jrVm, List<Value> values) {
        if (values == null) {
            return null;
        }

        List<Value> result = new ArrayList<Value>(values.size());
        for (Value value : values) {
            result.add(wrap(jrVm, value));
        }
        return result;
    }

    /**
     * Inverse of wrapValues; each element goes through unwrap.
     */
    public static List<? extends Value> unwrapValues(List<? extends Value> values) {
        if (values == null) {
            return null;
        }

        List<Value> result = new ArrayList<Value>(values.size());
        for (Value value : values) {
            result.add(unwrap(value));
        }
        return result;
    }

    /**
     * Selected from wrap(Value) by the PrimitiveValue cast; each branch casts again so the public
     * per-kind overload below is chosen.
     */
    private static PrimitiveValue wrap(JRVirtualMachine jrVm, PrimitiveValue value) {
        if (value == null) {
            return null;
        } else if (value instanceof BooleanValue) {
            return wrap(jrVm, (BooleanValue) value);
        } else if (value instanceof ByteValue) {
            return wrap(jrVm, (ByteValue) value);
        } else if (value instanceof CharValue) {
            return wrap(jrVm, (CharValue) value);
        } else if (value instanceof DoubleValue) {
            return wrap(jrVm, (DoubleValue) value);
        } else if (value instanceof FloatValue) {
            return wrap(jrVm, (FloatValue) value);
        } else if (value instanceof IntegerValue) {
            return wrap(jrVm, (IntegerValue) value);
        } else if (value instanceof LongValue) {
            return wrap(jrVm, (LongValue) value);
        } else if (value instanceof ShortValue) {
            return wrap(jrVm, (ShortValue) value);
        } else {
            throw new IllegalArgumentException("unknow value " + value);
        }
    }

    /**
     * This and the following per-kind value overloads skip dispatch and call the one matching
     * factory, so callers holding a statically typed value can use them directly.
     */
    public static BooleanValue wrap(JRVirtualMachine jrVm, BooleanValue v) {
        if (v == null) {
            return null;
        } else {
            return jrVm.booleanValue(v);
        }
    }

    public static ByteValue wrap(JRVirtualMachine jrVm, ByteValue v) {
        if (v == null) {
            return null;
        } else {
            return jrVm.byteValue(v);
        }
    }

    public static CharValue wrap(JRVirtualMachine jrVm, CharValue v) {
        if (v == null) {
            return null;
        } else {
            return jrVm.charValue(v);
        }
    }

    public static DoubleValue wrap(JRVirtualMachine jrVm, DoubleValue v) {
        if (v == null) {
            return null;
        } else {
            return jrVm.doubleValue(v);
        }
    }

    public static FloatValue wrap(JRVirtualMachine jrVm, FloatValue v) {
        if (v == null) {
            return null;
        } else {
            return jrVm.floatValue(v);
        }
    }

    public static IntegerValue wrap(JRVirtualMachine jrVm, IntegerValue v) {
        if (v == null) {
            return null;
        } else {
            return jrVm.integerValue(v);
        }
    }

    public static LongValue wrap(JRVirtualMachine jrVm, LongValue v) {
        if (v == null) {
            return null;
        } else {
            return jrVm.longValue(v);
        }
    }

    public static ShortValue wrap(JRVirtualMachine jrVm, ShortValue v) {
        if (v == null) {
            return null;
        } else {
            return jrVm.shortValue(v);
        }
    }

    /**
     * VoidValue has no primitive kind, so it gets its own factory call.
     */
    public static VoidValue wrap(JRVirtualMachine jrVm, VoidValue v) {
        if (v == null) {
            return null;
        } else {
            return jrVm.voidValue(v);
        }
    }

    /**
     * The specific reference subtypes are tested first; any reference that is none of them, such
     * as a plain object, falls to the generic objectReference factory.
     */
    public static ObjectReference wrap(JRVirtualMachine jrVm, ObjectReference or) {
        if (or == null) {
            return null;
        } else if (or instanceof ArrayReference) {
            return jrVm.arrayReference((ArrayReference) or);
        } else if (or instanceof ClassLoaderReference) {
            return jrVm.classLoaderReference((ClassLoaderReference) or);
        } else if (or instanceof ClassObjectReference) {
            return jrVm.classObjectReference((ClassObjectReference) or);
        } else if (or instanceof StringReference) {
            return jrVm.stringReference((StringReference) or);
        } else if (or instanceof ThreadGroupReference) {
            return jrVm.threadGroupReference((ThreadGroupReference) or);
        } else if (or instanceof ThreadReference) {
            return jrVm.threadReference((ThreadReference) or);
        } else {
            return jrVm.objectReference(or);
        }
    }

    /**
     * Each element is dispatched through wrap(ObjectReference), so a list mixing arrays, strings
     * and threads gets the matching wrapper per element.
     */
    public static List<ObjectReference> wrapObjectReferences(JRVirtualMachine jrVm, List<ObjectReference> objectReferences) {
        StopWatch watch = StopWatchImpl.create("JRWrapper#wrapObjectReferences");
        try {
            if (objectReferences == null) {
                return null;
            }

            List<ObjectReference> result = new ArrayList<ObjectReference>();
            for (ObjectReference objectReference : objectReferences) {
                result.add(wrap(jrVm, objectReference));
            }
            return result;
        } finally {
            watch.stop();
        }
    }

    /**
     * These single-type reference overloads call their factory directly with no instanceof chain.
     */
    public static ArrayReference wrap(JRVirtualMachine jrVm, ArrayReference ar) {
        if (ar == null) {
            return null;
        } else {
            return jrVm.arrayReference(ar);
        }
    }

    public static ClassLoaderReference wrap(JRVirtualMachine jrVm, ClassLoaderReference clr) {
        if (clr == null) {
            return null;
        } else {
            return jrVm.classLoaderReference(clr);
        }
    }

    public static ClassObjectReference wrap(JRVirtualMachine jrVm, ClassObjectReference cor) {
        if (cor == null) {
            return null;
        } else {
            return jrVm.classObjectReference(cor);
        }
    }

    public static StringReference wrap(JRVirtualMachine jrVm, StringReference sr) {
        if (sr == null) {
            return null;
        } else {
            return jrVm.stringReference(sr);
        }
    }

    public static ThreadGroupReference wrap(JRVirtualMachine jrVm, ThreadGroupReference tgr) {
        if (tgr == null) {
            return null;
        } else {
            return jrVm.threadGroupReference(tgr);
        }
    }

    /**
     * Presized to the input; each group goes through the ThreadGroupReference overload.
     */
    public static List<ThreadGroupReference> wrapThreadGroupReferences(JRVirtualMachine jrVm, List<ThreadGroupReference> threadGroupReferences) {
        if (threadGroupReferences == null) {
            return null;
        }

        List<ThreadGroupReference> result = new ArrayList<ThreadGroupReference>(threadGroupReferences.size());
        for (ThreadGroupReference ref : threadGroupReferences) {
            result.add(wrap(jrVm, ref));
        }
        return result;
    }

    public static ThreadReference wrap(JRVirtualMachine jrVm, ThreadReference tr) {
        if (tr == null) {
            return null;
        } else {
            return jrVm.threadReference(tr);
        }
    }

    /**
     * Presized to the input; each thread goes through the ThreadReference overload.
     */
    public static List<ThreadReference> wrapThreadReferences(JRVirtualMachine jrVm, List<ThreadReference> threadReferences) {
        if (threadReferences == null) {
            return null;
        }

        List<ThreadReference> result = new ArrayList<ThreadReference>(threadReferences.size());
        for (ThreadReference ref : threadReferences) {
            result.add(wrap(jrVm, ref));
        }
        return result;
    }

    /**
     * A null variable yields null; any other goes to jrVm.localVariable.
     */
    public static LocalVariable wrap(JRVirtualMachine jrVm, LocalVariable l) {
        if (l == null) {
            return null;
        } else {
            return jrVm.localVariable(l);
        }
    }

    /**
     * Timed as a whole; order is kept and null elements stay null.
     */
    public static List<LocalVariable> wrapLocalVariables(JRVirtualMachine jrVm, List<LocalVariable> localVariables) {
        StopWatch watch = StopWatchImpl.create("JRWrapper#wrapLocalVariables");
        try {
            if (localVariables == null) {
                return null;
            }

            List<LocalVariable> result = new ArrayList<LocalVariable>();
            for (LocalVariable localVariable : localVariables) {
                result.add(wrap(jrVm, localVariable));
            }
            return result;
        } finally {
            watch.stop();
        }
    }

    /**
     * Inverse of wrapLocalVariables, presized to the input.
     */
    public static List<? extends LocalVariable> unwrapLocalVariables(List<? extends LocalVariable> localVariables) {
        StopWatch watch = StopWatchImpl.create("JRWrapper#unwrapLocalVariables");
        try {
            if (localVariables == null) {
                return null;
            }

            List<LocalVariable> result = new ArrayList<LocalVariable>(localVariables.size());
            for (LocalVariable localVariable : localVariables) {
                result.add(unwrap(localVariable));
            }
            return result;
        } finally {
            watch.stop();
        }
    }

    /**
     * A null location yields null; any other goes to jrVm.location.
     */
    public static Location wrap(JRVirtualMachine jrVm, Location l) {
        if (l == null) {
            return null;
        } else {
            return jrVm.location(l);
        }
    }

    /**
     * Order of locations is kept.
     */
    public static List<Location> wrapLocations(JRVirtualMachine jrVm, List<Location> locations) {
        if (locations == null) {
            return null;
        }

        List<Location> result = new ArrayList<Location>();
        for (Location location : locations) {
            result.add(wrap(jrVm, location));
        }
        return result;
    }

    /**
     * A null monitor info yields null; any other goes to jrVm.monitorInfo.
     */
    public static MonitorInfo wrap(JRVirtualMachine jrVm, MonitorInfo mi) {
        if (mi == null) {
            return null;
        } else {
            return jrVm.monitorInfo(mi);
        }
    }

    /**
     * Order of monitor infos is kept.
     */
    public static List<MonitorInfo> wrapMonitorInfos(JRVirtualMachine jrVm, List<MonitorInfo> monitorInfos) {
        if (monitorInfos == null) {
            return null;
        }

        List<MonitorInfo> result = new ArrayList<MonitorInfo>();
        for (MonitorInfo monitorInfo : monitorInfos) {
            result.add(wrap(jrVm, monitorInfo));
        }
        return result;
    }

    /**
     * The level is passed through unchanged to jrVm.stackFrame.
     */
    public static StackFrame wrap(JRVirtualMachine jrVm, StackFrame sf, int level) {
        if (sf == null) {
            return null;
        } else {
            return jrVm.stackFrame(sf, level);
        }
    }

    /**
     * Every frame is wrapped with level -1, not with its index in the list; a caller that has a
     * level must call wrap(jrVm, sf, level) itself.
     */
    public static List<StackFrame> wrapFrames(JRVirtualMachine jrVm, List<StackFrame> frames) {
        StopWatch watch = StopWatchImpl.create("JRWrapper#wrapFrames");
        try {
            if (frames == null) {
                return null;
            }

            List<StackFrame> result = new ArrayList<StackFrame>();
            for (StackFrame frame : frames) {
                result.add(wrap(jrVm, frame, -1));
            }
            return result;
        } finally {
            watch.stop();
        }
    }

    /**
     * A new JRVirtualMachine is built on every call, so wrapping the same raw VM twice gives two
     * distinct wrappers; the result is then proxied through p.
     */
    public static VirtualMachine wrap(VirtualMachine virtualMachime) {
        if (virtualMachime == null) {
            return null;
        } else {
            return p(new JRVirtualMachine(virtualMachime));
        }
    }

    /**
     * Each VM gets its own new wrapper; order is kept.
     */
    public static List<VirtualMachine> wrapVirtualMachines(List<VirtualMachine> virtualMachimes) {
        if (virtualMachimes == null) {
            return null;
        }

        List<VirtualMachine> result = new ArrayList<VirtualMachine>(virtualMachimes.size());
        for (VirtualMachine vm : virtualMachimes) {
            result.add(wrap(vm));
        }
        return result;
    }

    /**
     * The manager wrapper and the raw manager are passed to the proxy factory explicitly, through
     * JRWrapperProxy's package-level overload rather than p.
     */
    public static VirtualMachineManager wrap(VirtualMachineManager vmm) {
        if (vmm == null) {
            return null;
        } else {
            return JRWrapperProxy.p(new JRVirtualMachineManager(vmm), vmm);
        }
    }

    /**
     * Takes Object and casts; a null argument returns null, while an object that is not a
     * VirtualMachineManager raises ClassCastException.
     */
    public static Object wrapVirtualMachineManager(Object vmm) {
        return wrap((VirtualMachineManager) vmm);
    }

    public static void unwrapMirrorVm(Mirror mirror) {
        if (sunVmField != null && sunVmField.getDeclaringClass().isInstance(mirror)) {
            try {
                Object mirrorVm = sunVmField.get(mirror);
                sunVmField.set(mirror, unwrap(mirrorVm));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static Field reflectVmField() {
        try {
            Class<?> mirrorImplClass = Class.forName("com.sun.tools.jdi.MirrorImpl");
            Field vmField = mirrorImplClass.getDeclaredField("vm");
            vmField.setAccessible(true);
            return vmField;
        } catch (Exception e) {
            return null;
        }
    }
}
