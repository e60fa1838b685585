/*
 * Hooks JRebel's debugger support into JDeveloper. activate installs a JDeveloper debugger
 * configuration and replaces the JDK's stored VirtualMachineManager with a JRWrapper-wrapped one.
 * When that configuration's removeCacedData hook fires, __removeCachedData reaches by reflection
 * into the active debugging VM, resets cached data on the DebugJDIClassInfo objects in three class
 * tables, and drops breakpoint requests already marked deleted. Reflection failures in either path
 * are logged and swallowed rather than thrown to the caller.
 */
package com.talnolio.jrebel.ide.jdev;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.debugger.AbstractDebuggerConfiguration;

public class DebuggerSupport {

    private static final Log log = Log.getInstance(DebuggerSupport.class);

    public static void activate() {
        Configuration.setInstance(new JDeveloperDebuggerConfiguration());

        try {
            // Calling Bootstrap.virtualMachineManager first makes the JDK create its manager, so
            // the instance fetched and wrapped below is a real one.
            Class<?> bootstrap = Class.forName("com.sun.jdi.Bootstrap");
            Method bm = bootstrap.getDeclaredMethod("virtualMachineManager");
            bm.invoke(null);

            Class<?> c = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
            Method m = c.getDeclaredMethod("virtualMachineManager");
            Object vmm = m.invoke(null);

            // Overwriting the private static vmm field means later reads of that field get the
            // wrapper instead of the raw manager.
            Field f = c.getDeclaredField("vmm");
            f.setAccessible(true);
            f.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
        } catch (Exception e) {
            log.error(e);
        }
    }

    private static void __removeCachedData() {
        try {
            Class<?> jdebuggerClass = Class.forName("oracle.jdevimpl.runner.debug.JDebugger");
            // A null target makes invoke call the static getInstance; if there is no active
            // debugging process, the next call throws a NullPointerException, which the catch at
            // the end logs.
            Object debugger = invoke(jdebuggerClass, "getInstance", null);
            Object debuggingProcess = invoke(debugger.getClass(), "getActiveDebuggingProcess", debugger);
            Object vm = invoke(debuggingProcess.getClass(), "getVM", debuggingProcess);

            if (vm == null) {
                log.warn("JRebel __removeCachedData failed: vm is null");
                return;
            }

            // Reset cached class info held in the debugger VM's class tables
            JDIClassInfoHelper helper = new JDIClassInfoHelper();

            Field f = vm.getClass().getDeclaredField("classesByReferenceType");
            f.setAccessible(true);
            Map m = (Map) f.get(vm);
            helper.clearCachedValues(m.values());

            Field f2 = vm.getClass().getDeclaredField("classes");
            f2.setAccessible(true);
            List l = (List) f2.get(vm);
            helper.clearCachedValues(l);

            Field f3 = vm.getClass().getDeclaredField("classesByName");
            f3.setAccessible(true);
            Map m2 = (Map) f3.get(vm);
            helper.clearCachedValues(m2.values());

            // Runs only after all three tables were cleared; any reflection failure earlier skips
            // it.
            removeDeletedBreakpointRequests(vm);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Holds reflective handles resolved lazily from the first element whose class name matches
     * DEBUG_JDI_CLASS_INFO_CLASS_NAME.
     */
    static class JDIClassInfoHelper {
        static final String DEBUG_JDI_CLASS_INFO_CLASS_NAME = "oracle.jdevimpl.debugger.jdi.DebugJDIClassInfo";

        Class<?> debugJDIClassInfoClass;
        Method redefiningClass;
        Field annotationCount;

        /**
         * Flattens the collection one level, skips nulls and non-matching types, then calls
         * redefiningClass on each match and sets its annotationCount to -1.
         */
        void clearCachedValues(Collection jdiClasses) throws Exception {
            for (Object jdiClassesElement : flatten(jdiClasses)) {
                if (jdiClassesElement != null && prepare(jdiClassesElement)) {
                    redefiningClass.invoke(jdiClassesElement);
                    annotationCount.setInt(jdiClassesElement, -1);
                }
            }
        }

        /**
         * The first element with the exact class name fixes the class and its handles; later
         * elements only need to be instances of it. Anything else, including elements seen before
         * a match, is logged and skipped.
         */
        boolean prepare(Object jdiClassesElement) throws Exception {
            if (debugJDIClassInfoClass == null && DEBUG_JDI_CLASS_INFO_CLASS_NAME.equals(jdiClassesElement.getClass().getName())) {
                debugJDIClassInfoClass = jdiClassesElement.getClass();

                redefiningClass = debugJDIClassInfoClass.getDeclaredMethod("redefiningClass");
                redefiningClass.setAccessible(true);

                annotationCount = debugJDIClassInfoClass.getDeclaredField("annotationCount");
                annotationCount.setAccessible(true);
            }

            if (debugJDIClassInfoClass != null && debugJDIClassInfoClass.isInstance(jdiClassesElement)) {
                return true;
            }

            log.warn("Unexpected type to attempt cache clearing on: {}", jdiClassesElement.getClass().getName());

            return false;
        }

        @SuppressWarnings("unchecked")
        static Collection<?> flatten(Collection<?> jdiClasses) {
            List result = new ArrayList();
            for (Object item : jdiClasses) {
                if (item instanceof Collection) {
                    result.addAll((Collection) item);
                } else {
                    result.add(item);
                }
            }
            return result;
        }
    }

    /**
     * For each breakpoint in the VM's list, removes requests whose EventRequestImpl deleted flag
     * is true; removal goes through the breakpoint's own list iterator.
     */
    private static void removeDeletedBreakpointRequests(Object debugVm) throws Exception {
        Field breakpointsField = debugVm.getClass().getDeclaredField("breakpoints");
        breakpointsField.setAccessible(true);

        Field requestsField = null;

        Class<?> eventReqImplClass = Class.forName("com.sun.tools.jdi.EventRequestManagerImpl$EventRequestImpl");
        Field deletedField = eventReqImplClass.getDeclaredField("deleted");
        deletedField.setAccessible(true);

        @SuppressWarnings("unchecked")
        List<Object> bps = (List<Object>) breakpointsField.get(debugVm);

        for (Object bp : bps) {
            // The requests field is resolved from the first breakpoint and reused for the rest, so
            // every breakpoint must share the class that declares it.
            if (requestsField == null) {
                requestsField = findRequestsField(bp, "requests");
                requestsField.setAccessible(true);
            }

            @SuppressWarnings("unchecked")
            List<Object> requests = (List<Object>) requestsField.get(bp);

            Iterator<Object> it = requests.iterator();
            while (it.hasNext()) {
                Object request = it.next();
                // The deleted flag lives on the JDK's EventRequestImpl, so a wrapped request is
                // unwrapped before the flag is read.
                if (JRWrapper.isWrapped(request)) {
                    request = JRWrapper.unwrap(request);
                }
                Boolean deleted = (Boolean) deletedField.get(request);
                if (deleted) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Walks up the superclass chain because the field may be declared on a parent; if no class
     * declares it, the IllegalArgumentException reaches __removeCachedData's catch.
     */
    private static Field findRequestsField(Object bp, String fieldName) {
        Class<?> clazz = bp.getClass();
        while (clazz != null) {
            try {
                return clazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new IllegalArgumentException("No field on class " + bp.getClass() + " " + fieldName);
    }

    /**
     * Looks up only no-argument methods declared directly on c, and passes o as the target, which
     * is null for static methods.
     */
    private static Object invoke(Class c, String name, Object o) throws Exception {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    private static class JDeveloperDebuggerConfiguration extends AbstractDebuggerConfiguration {

        private static final String LOGGING_ARGUMENT = "rebel.ide.debugger_logging";

        @Override
        public String ideIdentification() {
            return "JDeveloper";
        }

        @Override
        public boolean hideRebelClasses() {
            return false;
        }

        /**
         * Routes the framework's cache-clearing hook to the reflective cleanup above.
         */
        @Override
        public void removeCacedData() {
            DebuggerSupport.__removeCachedData();
        }

        @Override
        protected boolean isIdeDebuggerLoggingEnabled() {
            // Debugger logging stays off unless rebel.ide.debugger_logging is set to true.
            return RebelConf.getBooleanOrDefault(LOGGING_ARGUMENT, false);
        }

        @Override
        protected Ide getIde() {
            return Ide.JDEVELOPER;
        }
    }
}
