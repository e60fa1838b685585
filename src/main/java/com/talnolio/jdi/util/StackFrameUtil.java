/*
 * Filters JDI stack frames and locations so that certain frames are hidden from a debugger view:
 * forwarding invokers, classes listed by the VM's getGriffinStackTraceClasses, methods with
 * certain name prefixes, and frames on lines in the ranges tested by isRebelLine. filter is the
 * main entry and times itself with a StopWatch. It walks frames from the outermost caller inward,
 * collapses forwarding calls, and then prunes those lines from all but the top frame.
 * findFirstNonGeneratedLocation and filterJRebelledStringNumbers apply the same line test to
 * single locations.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class StackFrameUtil implements RebelConstants {
    private static final Logger log = Logger.getLogger("sfu");

    /**
     * Per-thread switch that starts as false for every thread.
     */
    public static final ThreadLocal<Boolean> showUnfilteredFrames = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * Returns a new list in the input's order, top frame first, with hidden frames removed; the
     * caller's list is not changed. When wrapReturnedFrames is set, each kept frame is wrapped
     * together with its position in the input list.
     */
    public static List<StackFrame> filter(JRVirtualMachine vm, List<StackFrame> frames, boolean wrapReturnedFrames) {
        StopWatch sw = StopWatchImpl.create("StackFrameUtil#filter");
        try {
            // The copy keeps the caller's list untouched; after reversing, iteration runs from the
            // outermost caller toward the top frame.
            frames = new ArrayList<StackFrame>(frames);
            Collections.reverse(frames);
            // reverse so we know what we're skipping over
            int index = frames.size();

            boolean skipElements = false;
            String searchMethodName = "";
            LinkedList<StackFrame> result = new LinkedList<StackFrame>();
            for (Iterator<StackFrame> i = frames.iterator(); i.hasNext(); ) {
                StackFrame sf = i.next();
                // index counts down from the size, so it equals the frame's position in the
                // unreversed input; with 3 frames, the first one visited (the outermost) gets 2.
                index--;
                String className = "";
                String methodName = "";
                try {
                    // If this lookup throws, both names stay empty strings and the frame still
                    // goes through the checks below.
                    Location loc = sf.location();
                    className = loc.declaringType().name();
                    methodName = loc.method().name();
                } catch (InvalidStackFrameException e) {
                    if (log.isEnabled()) {
                        log.log("Invalid stackframe (dropping): " + toString(sf));
                        log.error(e);
                    }
                } catch (InternalError e) {
                    if (log.isEnabled()) {
                        log.log("Stepping error (dropping stack frame): " + toString(sf));
                        log.error(e);
                    }
                }

                // While skipping, inner frames are dropped until one runs a method with the same
                // name as the removed caller; that frame then falls through and is handled
                // normally.
                if (skipElements) {
                    if (!searchMethodName.equals(methodName)) {
                        continue;
                    } else {
                        skipElements = false;
                    }
                }
                // Frames arrive outer to inner and are added at the front, so removeFirst takes
                // the most recently kept frame, the forwarding method's caller. That caller is
                // dropped and its method name becomes the point to resume at.
                if (isForwardingMethod(methodName)) {
                    StackFrame ste = result.removeFirst();
                    searchMethodName = ste.location().method().name();
                    skipElements = true;
                    continue;
                } else if (vm.getGriffinStackTraceClasses().contains(className) || isGriffinFilterOutMethod(methodName)) {
                    continue;
                } else {
                    if (wrapReturnedFrames) {
                        // addFirst undoes the earlier reverse, so result ends up top frame first.
                        result.addFirst(JRWrapper.wrap(vm, sf, index));
                    } else {
                        result.addFirst(sf);
                    }
                }
            }

            // frames on generated lines are dropped, except for the first frame
            boolean first = true;
            // The first frame of result, the top one, is kept even when its line is in those
            // ranges; a line lookup that throws InternalError leaves the frame in place.
            for (Iterator<StackFrame> i = result.iterator(); i.hasNext(); ) {
                StackFrame sf = i.next();
                try {
                    int lineNumber = sf.location().lineNumber();
                    if (!first && isRebelLine(lineNumber)) {
                        i.remove();
                    }
                } catch (InternalError e) {
                }
                first = false;
            }

            return result;
        } finally {
            sw.stop();
        }
    }

    private static boolean isGriffinFilterOutMethod(String methodName) {
        return methodName.startsWith("_jr$ig$")
            || methodName.startsWith("_jr$ip$")
            || methodName.startsWith("_jr$jni$")
            || methodName.startsWith("_jr$jnim$");
    }

    /**
     * When the frame's own toString throws InternalError, builds class.method:line piece by piece
     * instead; if the location lookup fails too, " (obsolete?)" is appended to whatever was
     * gathered.
     */
    private static String toString(StackFrame sf) {
        try {
            return sf.toString();
        } catch (InternalError e) {
            String result = "";
            try {
                Location loc = sf.location();
                result += loc.declaringType().name();
                result += "." + loc.method().name();
                result += ":" + loc.lineNumber();
            }
            catch (InternalError e1) {
                result += " (obsolete?)";
            }
            return result;
        }
    }

    private static boolean isForwardingMethod(String methodName) {
        return "invokeWithNoParams".equals(methodName)
            || "invokeWithOneParam".equals(methodName)
            || "invokeWithTwoParam".equals(methodName)
            || "invokeWithThreeParam".equals(methodName)
            || "invokeWithParams".equals(methodName)
            || "invokeWithParams2".equals(methodName)
            || "invokeNewConstructorNoParams".equals(methodName)
            || "invokeNewConstructorOneParam".equals(methodName)
            || "invokeNewConstructor2".equals(methodName);
    }

    /**
     * Keeps the input order and drops each location whose line number isRebelLine accepts; an
     * empty list yields an empty list.
     */
    public static List<Location> filterJRebelledStringNumbers(List<Location> locs)
        throws AbsentInformationException
    {
        List<Location> result = new ArrayList<Location>(locs.size());
        for (Location l : locs) {
            if (!isRebelLine(l.lineNumber())) {
                result.add(l);
            }
        }
        return result;
    }

    /**
     * Returns the given location unless its line is in those ranges; otherwise it takes the first
     * location of the same method, in allLineLocations order, that is outside them. Null, no such
     * location, missing line information or an InternalError all leave the default.
     */
    public static Location findFirstNonGeneratedLocation(Location dfltLocation) {
        Location result = dfltLocation;
        try {
            if (dfltLocation != null) {
                if (isRebelLine(dfltLocation.lineNumber())) {
                    try {
                        List<Location> locations = filterJRebelledStringNumbers(result.method().allLineLocations());
                        if (!locations.isEmpty()) {
                            result = locations.get(0);
                        }
                    } catch (AbsentInformationException failure) {
                        // ignore, keep the default location
                    }
                }
            }
        } catch (InternalError e) {
        }
        return result;
    }

    /**
     * Both ranges are inclusive: 50002 and 65535 match, 50004 and 65530 do not.
     */
    public static boolean isRebelLine(int lineNumber) {
        return (lineNumber >= 50001
            && lineNumber <= 50003)
            || (lineNumber >= 65531
            && lineNumber <= 65535);
    }
}
