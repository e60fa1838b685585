package com.talnolio.jdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.talnolio.jdi.event.JREvent;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jrebel.ide.jdev.DebuggerSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A debugger attaching through the JDK's own virtual machine manager, after DebuggerSupport.activate(), to a JVM
 * started here: it gets the wrapped VM, which hides what JRebel adds.
 */
public class JRVirtualMachineTest {

  /**
   * Line of "return sum;" in Foo.java: sum is already set there, 41 + 1 = 42.
   */
  private static final int STEP_LINE = 6;

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static File classes;
  private Process process;
  private VirtualMachine vm;

  @BeforeClass
  public static void compileDebuggeeAndSwapVmm() throws Exception {
    File src = tmp.newFolder("src");
    classes = tmp.newFolder("classes");
    // Has a daemon thread named rebel-..., which the wrapped VM must hide. Once the flag file
    // exists it loads Foo$$M$1, then keeps calling foo.step(1) every 20 ms.
    write(src, "Debuggee.java", "public class Debuggee {\n"
        + "  public static void main(String[] args) throws Exception {\n"
        + "    Thread t = new Thread(() -> { try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException e) { } }, \"rebel-change-detector-thread\");\n"
        + "    t.setDaemon(true); t.start();\n"
        + "    java.io.File flag = new java.io.File(args[0]);\n"
        + "    Foo foo = new Foo(41); new Gen().g(); new Own(); new Marked(); new Both();\n"
        + "    for (boolean loaded = false; ; Thread.sleep(20)) {\n"
        + "      if (!loaded && flag.exists()) { Class.forName(\"Foo$$M$1\"); loaded = true; }\n"
        + "      foo.step(1);\n"
        + "    }\n"
        + "  }\n"
        + "}\n");
    // Foo$$M$1 is reported by the wrapped VM under the name Foo.
    write(src, "Foo.java", "class Foo {\n"
        + "  int base;\n"
        + "  Foo(int base) { this.base = base; }\n"
        + "  int step(int d) {\n"
        + "    int sum = base + d;\n"
        + "    return sum;\n"
        + "  }\n"
        + "  int twice(int x) { return 2 * x; }\n"
        + "}\n"
        + "class Foo$$M$1 { }\n"
        + "class Own implements java.io.Serializable { static final long serialVersionUID = 7L; int x; }\n"
        + "class Marked implements java.io.Serializable { static final long serialVersionUID = 7L; static int _jr$SID; }\n"
        + "interface Named { String name(); }\n"
        + "class Base { public String name() { return \"base\"; } }\n"
        + "class Both extends Base implements Named { }\n");
    StringBuilder gen = new StringBuilder("class Gen { int g() { int a = 1;");
    for (int i = 0; i < 50000; i++) {
      gen.append('\n');
    }
    write(src, "Gen.java", gen.append("a++; return a; } }\n").toString());
    // -g keeps local variable tables, so "sum" can be read in the frame. 0 means it compiled.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", classes.getPath(),
        new File(src, "Debuggee.java").getPath(), new File(src, "Foo.java").getPath(), new File(src, "Gen.java").getPath()));

    // Set before DebuggerSupport.activate(); after it, Bootstrap's connectors give wrapped VMs, as
    // JRWrapper.isWrapped checks.
    System.setProperty("jrebel.di.force.wrap.vm", "true");
    DebuggerSupport.activate();
  }

  private static void write(File dir, String name, String text) throws Exception {
    Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private void attach(File flag) throws Exception {
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    // suspend=n starts the debuggee at once. With port 0 the agent picks a port and prints it on
    // the first output line. Stderr is merged so that line is read either way.
    process = new ProcessBuilder(java, "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0",
        "-cp", classes.getPath(), "Debuggee", flag.getPath()).redirectErrorStream(true).start();
    String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
    Matcher port = Pattern.compile("address: (?:.*:)?(\\d+)").matcher(line);
    assertTrue(line, port.find());

    AttachingConnector connector = null;
    for (AttachingConnector ac : Bootstrap.virtualMachineManager().attachingConnectors()) {
      // If no SocketAttach connector is found, connector stays null and attach fails.
      if (ac.name().equals("com.sun.jdi.SocketAttach")) {
        connector = ac;
      }
    }
    Map<String, Connector.Argument> args = connector.defaultArguments();
    args.get("hostname").setValue("127.0.0.1");
    args.get("port").setValue(port.group(1));
    vm = connector.attach(args);
  }

  @After
  public void stop() {
    if (vm != null) {
      // Disposed before the process dies, so the debugger connection is closed first.
      vm.dispose();
    }
    if (process != null) {
      process.destroyForcibly();
    }
  }

  /** Resumes the event sets before the first event of the type, and returns that one with its set suspended. */
  private <T extends Event> T next(Class<T> type) throws InterruptedException {
    while (true) {
      // Waits up to 20 s per set. Sets without the wanted event are resumed, or the debuggee would
      // stay suspended.
      EventSet set = vm.eventQueue().remove(20000);
      assertTrue("no " + type.getSimpleName(), set != null);
      for (Event e : set) {
        if (type.isInstance(e)) {
          return type.cast(e);
        }
      }
      set.resume();
    }
  }

  /** The class once the debuggee has loaded it. */
  private ReferenceType type(String name) throws InterruptedException {
    // Waits up to 500 × 20 ms = 10 s. If the class is still absent, get(0) throws.
    for (int i = 0; i < 500 && vm.classesByName(name).isEmpty(); i++) {
      Thread.sleep(20);
    }
    return vm.classesByName(name).get(0);
  }

  private BreakpointRequest breakAtStep(EventRequestManager erm) throws Exception {
    Location loc = type("Foo").locationsOfLine(STEP_LINE).get(0);
    BreakpointRequest bp = erm.createBreakpointRequest(loc);
    // Only the hit thread stops, and invokeMethod can run on it.
    bp.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    bp.enable();
    return bp;
  }

  @Test
  public void debuggerGetsTheWrappedVm() throws Exception {
    File flag = tmp.newFile();
    attach(flag);
    assertTrue(JRWrapper.isWrapped(vm));
    EventRequestManager erm = vm.eventRequestManager();
    BreakpointRequest bp = breakAtStep(erm);

    BreakpointEvent hit = next(BreakpointEvent.class);
    assertEquals(bp, hit.request());
    assertEquals(STEP_LINE, hit.location().lineNumber());
    StackFrame frame = hit.thread().frame(0);
    // base 41 plus step's argument 1.
    assertEquals(42, ((IntegerValue) frame.getValue(frame.visibleVariableByName("sum"))).value());
    assertEquals("step", frame.location().method().name());
    ObjectReference foo = frame.thisObject();
    assertEquals(41, ((IntegerValue) foo.getValue(foo.referenceType().fieldByName("base"))).value());
    com.sun.jdi.Method twice = foo.referenceType().methodsByName("twice").get(0);
    // Only the hit thread runs during the call: twice(21) = 42.
    IntegerValue result = (IntegerValue) foo.invokeMethod(hit.thread(), twice,
        Collections.singletonList(vm.mirrorOf(21)), ObjectReference.INVOKE_SINGLE_THREADED);
    assertEquals(42, result.value());

    for (ThreadReference t : vm.allThreads()) {
      assertFalse(t.name(), t.name().startsWith("rebel-"));
    }
    // The flag file exists from the start, and the debuggee loads Foo$$M$1 before its first step
    // call, so it is loaded by the first hit.
    assertFalse(JRWrapper.unwrap(vm).classesByName("Foo$$M$1").isEmpty());
    for (ReferenceType rt : vm.classesByName("Foo$$M$1")) {
      assertEquals("Foo", rt.name());
    }
    for (ReferenceType rt : vm.allClasses()) {
      assertFalse(rt.name(), rt.name().contains("$$M$"));
    }
    // Deleted before resuming, so the thread doesn't stop again.
    erm.deleteEventRequest(bp);
    hit.thread().resume();
  }

  @Test
  public void reloadedVersionsAndGeneratedLineNumbersAreLeftOut() throws Exception {
    attach(tmp.newFile());
    Configuration jdeveloper = Configuration.getInstance();
    // A fresh Configuration for this lookup only. The previous one is put back in finally, so
    // other tests keep it.
    Configuration.setInstance(new Configuration());
    try {
      type("Foo");
      assertFalse(JRWrapper.unwrap(vm).classesByName("Foo$$M$1").isEmpty());
      assertTrue(vm.classesByName("Foo$$M$1").isEmpty());
    } finally {
      Configuration.setInstance(jdeveloper);
    }
    ReferenceType gen = type("Gen");
    assertTrue(containsLine(JRWrapper.unwrap(gen).allLineLocations(), 50001));
    assertFalse(containsLine(gen.allLineLocations(), 50001));
    assertTrue(containsLine(gen.allLineLocations(), 1));
    // a serialVersionUID is left out only where the _jr$SID marker shows that JRebel generated it
    assertEquals(Arrays.asList("serialVersionUID", "x"), type("Own").fields().stream().map(f -> f.name()).collect(Collectors.toList()));
    assertEquals(Collections.emptyList(), type("Marked").fields());
    // a method that both the superclass and an interface declare is visible once
    assertEquals(1, type("Both").methodsByName("name").size());
  }

  private static boolean containsLine(Iterable<Location> locations, int line) {
    for (Location l : locations) {
      if (l.lineNumber() == line) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void requestsAreCopiedOntoReloadedVersionsAndTheirEventsMappedBack() throws Exception {
    // Not created yet. Creating it later makes the debuggee load Foo$$M$1 mid-run.
    File flag = new File(tmp.getRoot(), "reload");
    attach(flag);
    EventRequestManager erm = vm.eventRequestManager();
    ClassPrepareRequest prepare = erm.createClassPrepareRequest();
    prepare.addClassFilter("Foo");
    prepare.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    prepare.enable();
    // The IDE sees its single request, while the underlying manager holds a second one.
    assertEquals(Collections.singletonList(prepare), erm.classPrepareRequests());
    assertEquals(2, JRWrapper.unwrap(vm).eventRequestManager().classPrepareRequests().size());
    BreakpointRequest bp = breakAtStep(erm);
    // The first hit, before the reload, shows the breakpoint stands in the original Foo.
    next(BreakpointEvent.class).thread().resume();

    assertTrue(flag.createNewFile());
    // Foo was prepared before the request existed, so this event is for Foo$$M$1, reported as Foo
    // with the IDE's request.
    ClassPrepareEvent prepared = next(ClassPrepareEvent.class);
    assertEquals(prepare, prepared.request());
    assertEquals("Foo", prepared.referenceType().name());
    prepared.thread().resume();

    // the breakpoint was set again after the reload: its event comes from the copy and maps to the IDE's request
    BreakpointEvent hit = next(BreakpointEvent.class);
    // The raw event shows which underlying request fired.
    EventRequest copy = ((JREvent) hit).underlying().request();
    assertNotEquals(JRWrapper.unwrap(bp), copy);
    assertEquals(bp, hit.request());
    // The copies never appear among the IDE's breakpoints.
    for (BreakpointRequest r : erm.breakpointRequests()) {
      assertNotEquals(copy, JRWrapper.unwrap(r));
    }
    hit.thread().resume();
  }
}
