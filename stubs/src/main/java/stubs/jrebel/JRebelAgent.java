// Stand-in for the JRebel agent jar (jrebel.jar). As a -javaagent it loads and does nothing. Run as
// "java -Drebel.griffin.bootstrap_run=true -Drebel.griffin.bootstrap_path=PATH -jar jrebel.jar"
// it writes the bootstrap for the running JVM at PATH: a jar before Java 9, from Java 9 on a folder with
// the argument file patches.txt (nothing to patch, the stand-in changes no JDK class).
package stubs.jrebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class JRebelAgent {

  public static void premain(String args, Instrumentation inst) {
  }

  public static void main(String[] args) throws IOException {
    String path = System.getProperty("rebel.griffin.bootstrap_path");
    if (!Boolean.getBoolean("rebel.griffin.bootstrap_run") || path == null) {
      System.err.println("Usage: java -Drebel.griffin.bootstrap_run=true -Drebel.griffin.bootstrap_path=PATH -jar jrebel.jar");
      System.exit(1);
    }
    File bootstrap = new File(path);
    if (System.getProperty("java.specification.version").startsWith("1.")) {
      Manifest manifest = new Manifest();
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      new JarOutputStream(new FileOutputStream(bootstrap), manifest).close();
    }
    else {
      if (!bootstrap.isDirectory() && !bootstrap.mkdirs()) {
        throw new IOException("Can't create " + bootstrap);
      }
      OutputStream out = new FileOutputStream(new File(bootstrap, "patches.txt"));
      out.write(("# JRebel bootstrap for Java " + System.getProperty("java.version") + "\n").getBytes("UTF-8"));
      out.close();
    }
    System.out.println("Wrote JRebel bootstrap " + bootstrap.getAbsolutePath());
  }
}
