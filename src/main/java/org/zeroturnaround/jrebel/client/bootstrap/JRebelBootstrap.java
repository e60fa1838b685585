/*
 * Wraps a generated bootstrap path for a given JVM and turns it into the JVM argument that loads
 * it. On Java 9 and later that is a patches file under that path; on older JVMs it is a boot
 * classpath entry.
 */
package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.File;

import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.args.RebelArgs;

public class JRebelBootstrap {

  private final String  bootstrapPath;
  private final JavaVM  vm;

  public JRebelBootstrap(String bootstrapPath, JavaVM vm) {
    this.bootstrapPath = bootstrapPath;
    this.vm = vm;
  }

  public String getBootstrapPath() {
    return bootstrapPath;
  }

  public IArgument getArguments() {
    if (vm.isJava9OrLater()) return RebelArgs.patches(new File(toFile(), "patches.txt"));
    return RebelArgs.bootClasspath(toFile());
  }

  public File toFile() {
    return new File(bootstrapPath);
  }
}
