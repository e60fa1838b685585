/*
 * Collects optional per-thread, hierarchical timings of named sections and logs the totals every
 * five seconds. create returns a shared no-op watch unless the logger is enabled and
 * rebel.di.log.perf is true. Otherwise each watch attaches an Info node under the thread's
 * innermost open watch, or under root, and pushes it on that thread's stack. stop adds elapsed
 * nanoseconds and one invocation to the node and pops the stack, so watches on a thread must be
 * stopped in reverse order of creation. Nodes are shared across threads, hence the atomic counters
 * and concurrent child maps.
 */
package com.talnolio.jdi.util;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

public class StopWatchImpl implements StopWatch {
    private static final Logger log = Logger.getLogger("Perf");
    private static final StopWatch dummy = new StopWatch() {
        @Override
        public void stop() {
        }

        @Override
        public String toString() {
            return "no-op stopwatch";
        }
    };

    /**
     * One node of the timing tree: invocation count, accumulated nanoseconds, and children keyed
     * by section name.
     */
    private static final class Info {
        public final String cat;
        public AtomicLong invs = new AtomicLong();
        public AtomicLong time = new AtomicLong();

        private final ConcurrentMap<String, Info> data = new ConcurrentHashMap<String, Info>(1, 0.75F, 1);

        public Info(String cat) {
            this.cat = cat;
        }

        /**
         * Merges this subtree into infos by name, recording self time, which is a node's time
         * minus its direct children's time. For example, root at 10s with child A at 4s, and A
         * with child B at 1s, gives / = 6s, A = 3s, B = 1s. A name found at several places has its
         * counts and times summed.
         */
        public void flatten(Map<String, Info> infos) {
            long totalSub = 0;
            for (Info subInfo : data.values()) {
                totalSub += subInfo.time.get();
                subInfo.flatten(infos);
            }
            Info flatInfo = infos.get(cat);
            if (flatInfo == null) {
                flatInfo = new Info(cat);
                infos.put(cat, flatInfo);
            }
            flatInfo.invs.addAndGet(invs.get());
            flatInfo.time.addAndGet(time.get() - totalSub);
        }

        public String toFlatString() {
            StringBuilder sb = new StringBuilder();

            // Flattened nodes have no children, so each one prints as a single line.
            Map<String, Info> flatInfos = new HashMap<String, Info>();
            flatten(flatInfos);

            List<Info> stats = new ArrayList<Info>(flatInfos.values());
            Collections.sort(stats, new Comparator<Info>() {
                @Override
                public int compare(Info left, Info right) {
                    // Sorts longest first; signum turns the long difference into -1, 0 or 1
                    // without the overflow a cast to int could cause.
                    return Long.signum(right.time.get() - left.time.get());
                }
            });

            for (Info info : stats) {
                sb.append(info.toHierarchyString(0));
            }
            return sb.toString();
        }

        /**
         * Prints this node in milliseconds, then its children, longest first, indented three more
         * columns per level.
         */
        public String toHierarchyString(int ident) {
            StringBuilder sb = new StringBuilder();
            sb.append(ident(ident)).append(cat)
                .append(": invs = ").append(invs)
                .append(", time = ").append(time.get() / 1000000D).append("ms")
                .append(System.getProperty("line.separator"));

            List<Info> stats = new ArrayList<Info>(data.values());
            Collections.sort(stats, new Comparator<Info>() {
                @Override
                public int compare(Info left, Info right) {
                    return Long.signum(right.time.get() - left.time.get());
                }
            });

            for (Info e : stats) {
                sb.append(e.toHierarchyString(ident + 3));
            }

            return sb.toString();
        }
    }

    /**
     * Builds the tree prefix: '|' every third column for outer levels, then '+--' at the end.
     * ident(3) gives "+--", ident(6) gives "|  +--", and 0 gives an empty string.
     */
    private static String ident(int ident) {
        char[] result = new char[ident];
        for (int i = 0; i < result.length; i++) {
            if (i <= ident - 4) {
                result[i] = i % 3 == 0 ? '|' : ' ';
            } else {
                result[i] = i <= ident - 3 ? '+' : '-';
            }
        }

        return new String(result);
    }

    /**
     * Each thread's stack of open sections; its top is the parent of the next watch created on
     * that thread.
     */
    private static final ThreadLocal<List<Info>> globalContext = new ThreadLocal<List<Info>>() {
        @Override
        protected List<Info> initialValue() {
            return new ArrayList<Info>();
        }
    };

    private Info getContextInfo() {
        if (context.size() == 0) {
            return root;
        }
        return context.get(context.size() - 1);
    }

    private void appendContextInfo(Info info) {
        context.add(info);
    }

    /**
     * Pops the top entry without consulting the argument, so correctness relies on stops nesting
     * inside starts.
     */
    private void removeContextInfo(Info info) {
        if (context.size() > 0) {
            context.remove(context.size() - 1);
        }
    }

    private static final boolean LOG_PERF = RebelConf.getBooleanOrDefault("rebel.di.log.perf", false);
    /**
     * When either condition is false, create never builds a real watch.
     */
    private static final boolean ENABLED = log.isEnabled() && LOG_PERF;

    private static final ScheduledExecutorService executor;

    static {
        // Created whatever the setting; the daemon flag keeps this thread from holding the JVM
        // open.
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(@NotNull Runnable r) {
                Thread t = new Thread(r, "rebel-di-perf-logger");
                t.setContextClassLoader(null);
                t.setDaemon(true);
                return t;
            }
        });
    }

    private static long systemStart;
    private static Info root;

    static {
        // root and systemStart are set up only when the setting is on; ENABLED implies it, so a
        // real watch always has a root to attach to.
        if (LOG_PERF) {
            root = new Info("/");
            systemStart = System.nanoTime();
            startLogger();
        } else {
            systemStart = 0;
            root = null;
        }
    }

    private static void startLogger() {
        // The first report runs at once, then each later one runs five seconds after the previous
        // one ends.
        executor.scheduleWithFixedDelay(
            new Runnable() {
                @Override
                public void run() {
                    logPerf();
                }
            }, 0, 5, TimeUnit.SECONDS);
    }

    private static void logPerf() {
        // The root is never stopped, so its time is set to wall time since class load, making it
        // the total its children are measured against.
        root.time.set(System.nanoTime() - systemStart);
        log.log("===========================================================");
        log.log("=======================  Methods  =========================");
        log.log(root.toHierarchyString(0));
        log.log("====================  Methods (flat) ======================");
        log.log(root.toFlatString());
        log.log("===========================================================");
    }

    private long start = System.nanoTime();
    private final Info info;
    private final List<Info> context;

    /**
     * Gets or creates the child for cat under the current parent; putIfAbsent followed by get
     * makes threads racing on a new name share one Info. Pushing it afterwards makes nested
     * watches its children.
     */
    private StopWatchImpl(List<Info> context, String cat) {
        this.context = context;
        Info parentInfo = getContextInfo();

        if (!parentInfo.data.containsKey(cat)) {
            parentInfo.data.putIfAbsent(cat, new Info(cat));
        }
        info = parentInfo.data.get(cat);
        appendContextInfo(info);
    }

    @Override
    public void stop() {
        // start is -1 after the first stop, so a repeated stop counts nothing and pops nothing.
        if (start == -1) {
            return;
        }
        info.invs.incrementAndGet();
        info.time.addAndGet(System.nanoTime() - start);
        start = -1;
        removeContextInfo(info);
    }

    /**
     * Any failure while building a watch is logged and replaced by the no-op watch, so callers can
     * always call stop.
     */
    public static StopWatch create(String cat) {
        if (!ENABLED) {
            return dummy;
        }

        try {
            return new StopWatchImpl(globalContext.get(), cat);
        } catch (Throwable e) {
            log.error(e);
            return dummy;
        }
    }
}
