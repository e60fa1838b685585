/*
 * Looks up JVM descriptions by java executable or by Java home through one shared JVMCache kept in
 * the IDE temp folder.
 */
package com.talnolio.jrebel.ide.jdev.config.util;

import org.zeroturnaround.common.jvm.JVMCache;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class JRebelJdkUtil {

  /**
   * The cache is built lazily on the first cache() call, guarded by class-initialisation locking,
   * so the client settings must be reachable by then.
   */
  private static final class InstanceHolder {
    static private final JVMCache jvmCache
      = JVMCache.getInstance(JRebelClientAdapter.getInstance().getClientSettings().getIdeTempFolder());
  }

  private static JVMCache cache() {
    return InstanceHolder.jvmCache;
  }

  public static JavaVM getJavaExeJVM(String pathToJava) {
    return cache().getJavaExeJVM(pathToJava);
  }

  public static JavaVM getJavaHomeJVM(String javaHome) {
    return cache().getJavaHomeJVM(javaHome);
  }
}
