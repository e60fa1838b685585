package org.zeroturnaround.common.jvm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The JVM probe: SystemProperties of zt-launchingsupport.jar run on a java executable, its output read back. */
public class JavaExeJVMTest {

  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsTheSystemPropertiesOfTheJavaExecutable() throws Exception {
    // The space, ampersand and angle brackets in this name end up in java.class.path, so the probe
    // has to hand back XML characters unescaped.
    File tmpDir = tmp.newFolder("probe & <dir>");
    JavaExeJVM vm = new JavaExeJVM(JVMUtil.getPathToJavaFallback(), tmpDir);

    assertEquals(System.getProperty("java.home"), vm.getVersionProperties().get(JVMUtil.JAVA_HOME));
    assertEquals(System.getProperty("os.arch"), vm.getVersionProperties().get(JVMUtil.OS_ARCH));
    // feature() is the major release, for example 17 for 17.0.2. The probe runs the same java
    // executable as this JVM, so the numbers must match.
    assertEquals(Runtime.version().feature(), vm.getJavaVersionNumber());

    // values with XML characters come back whole; properties not set are empty
    Map<String, String> props = vm.evaluateSystemProperties(Arrays.asList("java.class.path", "no.such.property"));
    assertEquals(new File(tmpDir, "zt-launchingsupport.jar").getPath(), props.get("java.class.path"));
    assertEquals("", props.get("no.such.property"));
  }
}
