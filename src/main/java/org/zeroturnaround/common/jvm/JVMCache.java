package org.zeroturnaround.common.jvm;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JVMCache {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JVMCache.class);

  private static JVMCache instance;

  private final File tmpDir;
  private final Map<String, JavaVM> byPath = new HashMap<String, JavaVM>();

  public JVMCache(File tmpDir) {
    this.tmpDir = tmpDir;
  }

  public static synchronized JVMCache getInstance(File tmpDir) {
    if (instance == null) {
      instance = new JVMCache(tmpDir);
    }
    return instance;
  }

  /**
   * Returns the cached JavaVM for a java executable, creating a new one if none is cached
   * or the executable has been modified since.
   * 
   * @param pathToJava
   *          java exe or "java" for default java.
   */
  @NotNull
  public synchronized JavaVM getJavaExeJVM(String pathToJava) {
    JavaVM vm = byPath.get(pathToJava);
    if (vm == null) {
      vm = new JavaExeJVM(pathToJava, tmpDir);
      byPath.put(pathToJava, vm);
    } else if (!"java".equals(pathToJava)) {
      try {
        File newJava = new File(pathToJava).getCanonicalFile();
        if (vm.lastModified() < newJava.lastModified()) {
          /* pathToJava may be changed */
          vm = new JavaExeJVM(pathToJava, tmpDir);
          byPath.put(pathToJava, vm);
        }
      } catch (IOException e) {
        /* surely no need to refresh jvm when exception */
      }
    }
    return vm;
  }

  /**
   * Returns the cached JavaVM for a java home, creating a new one if none is cached
   * or the java executable has been modified since.
   * 
   * @param javaHome
   *          java home directory
   */
  @NotNull
  public synchronized JavaVM getJavaHomeJVM(String javaHome) {
    log.debug("JVMCache.getJavaHomeJVM() path=" + javaHome);
    JavaVM vm = byPath.get(javaHome);
    if (vm == null) {
      vm = new JavaHomeJVM(javaHome, tmpDir);
      byPath.put(javaHome, vm);
    } else {
      JavaHomeJVM newVM = new JavaHomeJVM(javaHome, tmpDir);
      if (vm.lastModified() < newVM.lastModified()) {
        vm = newVM;
        byPath.put(javaHome, vm);
      }
    }
    return vm;
  }
}
