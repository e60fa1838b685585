package org.zeroturnaround.jrebel.client.args;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.jvm.AbstractJavaVM;
import org.zeroturnaround.common.jvm.JVMUtil;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/** The choice of JRebel agent argument for a JVM, and the bootstrap cache where the agent needs a bootstrap. */
public class LaunchingArgsTest {

  @ClassRule
  public static final TemporaryFolder tmp = new TemporaryFolder();

  private static File jar;
  private static File lib;

  @BeforeClass
  public static void agentWithNativeLibraries() throws Exception {
    System.setProperty("rebel.base", tmp.newFolder("rebel-base").getPath());
    File dir = tmp.newFolder("jrebel");
    jar = new File(dir, "jrebel.jar");
    // The agent jar is copied from the stubs module's build output, so that module must be built
    // first.
    Files.copy(new File("../stubs/target/oracle-home/jdeveloper/jdev/extensions/com.talnolio.jrebel/jrebel/jrebel.jar").toPath(), jar.toPath());
    lib = new File(dir, "lib");
    lib.mkdir();
    // Empty files are enough, because only the chosen library path is checked, never its content.
    new File(lib, "libjrebel64.so").createNewFile();
    new File(lib, "libjrebel32.so").createNewFile();
  }

  /**
   * A JVM known only by these properties. os.arch picks the native library, and a different
   * java.vm.version gets a bootstrap of its own.
   */
  private static JavaVM vm(String osArch, String vmVersion) {
    final Map<String, String> props = new HashMap<String, String>();
    props.put(JVMUtil.OS_ARCH, osArch);
    // The specification version is the running JVM's, so calls differ only in architecture and VM
    // version.
    props.put(JVMUtil.JAVA_SPECIFICATION_VERSION, System.getProperty(JVMUtil.JAVA_SPECIFICATION_VERSION));
    props.put(JVMUtil.JAVA_VM_NAME, "TestVM");
    props.put(JVMUtil.JAVA_VM_VERSION, vmVersion);
    return new AbstractJavaVM() {
      public String pathToJavaExe() {
        return JVMUtil.getPathToJavaFallback();
      }

      public long lastModified() {
        return 0;
      }

      public Map<String, String> getVersionProperties() {
        return props;
      }

      public void cacheJvmProperties() {
      }
    };
  }

  private static List<String> args(final JRebel jrebel, JavaVM vm) throws Exception {
    List<String> result = new ArrayList<String>();
    LaunchingArgs launchingArgs = new LaunchingArgs(new LaunchingArgs.JRebelProvider() {
      public JRebel get() {
        return jrebel;
      }
    });
    for (IArgument arg : launchingArgs.getInstallationArgs(vm, ProgressMonitor.NONE).additions) {
      // ArgFormatter.ID gives each argument as plain text, for example
      // -agentpath:<lib>/libjrebel64.so.
      result.add(arg.asString(ArgFormatter.ID));
    }
    return result;
  }

  @Test
  public void linuxNativeAgentIsChosenByTheJvmsArchitecture() throws Exception {
    // The native agent libraries set up here are Linux .so files.
    assumeTrue(EnvironmentUtil.isLinux());
    JRebel jrebel = new JRebel(jar);
    assertEquals("[-agentpath:" + new File(lib, "libjrebel64.so") + "]", args(jrebel, vm("amd64", "1")).toString());
    assertEquals("[-agentpath:" + new File(lib, "libjrebel32.so") + "]", args(jrebel, vm("i386", "1")).toString());
    // no native agent for Linux on ARM: the jar is the java agent, no bootstrap needed
    assertEquals("[-javaagent:" + jar + "]", args(jrebel, vm("aarch64", "1")).toString());
  }

  @Test
  public void withoutNativeAgentTheBootstrapIsGeneratedOncePerJRebelAndJvmVersion() throws Exception {
    // Turning the native agent off forces the -javaagent route, which is the one that needs a
    // bootstrap.
    JRebel jrebel = new JRebel(jar) {
      @Override
      public boolean useNativeAgent() {
        return false;
      }
    };
    List<String> first = args(jrebel, vm("amd64", "1"));
    assertEquals(2, first.size());
    assertEquals("-javaagent:" + jar, first.get(1));
    // The first argument is an @-file. Dropping the @ gives the generated patches file.
    File patches = new File(first.get(0).substring(1));
    assertTrue(first.get(0), first.get(0).startsWith("@") && patches.isFile());

    // the same JRebel and JVM take the cached bootstrap, another JVM version gets its own
    assertEquals(first, args(jrebel, vm("amd64", "1")));
    List<String> other = args(jrebel, vm("amd64", "2"));
    assertNotEquals(first.get(0), other.get(0));
    List<String> map = Files.readAllLines(new File(jrebel.getBootstrapCacheDir(), "bootstrap-cache.map").toPath(), StandardCharsets.UTF_8);
    // Each map line is implementationVersion=detailedVersion=bootstrapDir, so two VM versions give
    // two lines.
    assertTrue(map.toString(), map.contains(jrebel.getImplementationVersion() + "=" + vm("amd64", "1").getDetailedVersion()
        + "=" + patches.getParent()));
    assertEquals(2, map.size());

    // a cached bootstrap that is gone is generated again
    new File(patches.getParent(), "patches.txt").delete();
    // The file has to be deleted first, because File.delete does not remove a non-empty directory.
    new File(patches.getParent()).delete();
    List<String> regenerated = args(jrebel, vm("amd64", "1"));
    assertNotEquals(first.get(0), regenerated.get(0));
    assertTrue(new File(regenerated.get(0).substring(1)).isFile());
  }
}
