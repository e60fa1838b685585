/*
 * Finds or builds the JRebel bootstrap for a JVM. getBootstrapPath looks up a BootstrapCache by
 * JRebel implementation version and the JVM's detailed version, and reuses the cached path if that
 * file still exists. Otherwise it generates a new bootstrap and records it in the cache.
 * Generation runs as a long-running progress subtask that starts a separate Java process from the
 * target JVM. That process gets the JRebel jar as both agent and main jar, with the output path
 * passed as a system property, and a nonzero exit code becomes an exception.
 */
package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class JRebelBootstrapUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelBootstrapUtil.class);

  public static final String JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX = "_jrebel_bootstrap_";

  public static JRebelBootstrap getBootstrapPath(@NotNull JRebel jrebel, @NotNull JavaVM jvm,
                                                 @NotNull ProgressMonitor progress) throws Exception {
    progress.subTask("Looking up JRebel bootstrap jar");

    BootstrapCache bootstrapCache = new BootstrapCache(jrebel);
    String javaVersion = jvm.getDetailedVersion();
    BootstrapKey bootstrapKey = new BootstrapKey(jrebel.getImplementationVersion(), javaVersion);

    // A cache hit whose file was deleted is regenerated under a new name and its cache entry
    // replaced, so this method does not return a path that is missing on disk.
    if (bootstrapCache.containsKey(bootstrapKey)) {
      log.info("JVM bootstrap cache contains cached bootstrap version");
      String bootstrapPath = bootstrapCache.get(bootstrapKey);

      // Check if the generated file actually exists.
      boolean generate = false;
      File checkBootstrapFile = new File(bootstrapPath);
      if (!checkBootstrapFile.exists()) {
        generate = true;
      }
      if (generate) {
        bootstrapPath = generateBootstrap(jrebel, jvm, progress);
        log.info("Generated JRebel bootstrap jar: " + bootstrapPath);
        bootstrapCache.put(bootstrapKey, bootstrapPath);
      }

      return new JRebelBootstrap(bootstrapPath, jvm);
    } else {
      log.info("Bootstrap couldn't be found in cache");
      String bootstrapPath = generateBootstrap(jrebel, jvm, progress);
      log.info("Generated JRebel bootstrap jar: " + bootstrapPath);
      bootstrapCache.put(bootstrapKey, bootstrapPath);

      return new JRebelBootstrap(bootstrapPath, jvm);
    }
  }

  private static String generateBootstrap(final JRebel jrebel, final JavaVM jvm, ProgressMonitor progress) throws Exception {
    File bootstrapDir = jrebel.getBootstrapCacheDir();

    // The output path handed to the child process lies inside this directory, so the directory is
    // created before launching.
    if (!bootstrapDir.exists()) {
      log.info("Creating bootstrap cache : " + bootstrapDir.getAbsolutePath());

      //noinspection ResultOfMethodCallIgnored
      bootstrapDir.mkdirs();
    }

    // Runs the blocking generation through the progress monitor; the sub-monitor passed to the
    // lambda is not used.
    return progress.syncExecLongRunningSubTask("Generating new JRebel bootstrap jar", subMonitor -> {
        return JRebelBootstrapUtil.generateBootstrap(jrebel, jvm);
    });
  }

  // Returns full path to the bootstrap jar
  private static String getBootstrapPath(JRebel jrebel) {
    // Example: a cache directory /cache yields /cache/_jrebel_bootstrap_12345.jar.
    String bootstrapDir = jrebel.getBootstrapCacheDir().getAbsolutePath();
    String uniqueFilename = getUniqueFilename();
    return bootstrapDir + File.separator + uniqueFilename;
  }

  private static String generateBootstrap(JRebel jrebel, JavaVM jvm) throws Exception {
    log.info("Bootstrap generating [{}, jvm= {}]", jrebel.getVersionString(), jvm.getDetailedVersion());
    String bootstrapPath = getBootstrapPath(jrebel);
    // Launches the same JVM whose detailed version forms the cache key, so the result belongs to
    // that key. The two system properties put the JRebel jar in bootstrap mode and tell it where
    // to write.
    List<String> args = Arrays.asList(
            jvm.pathToJavaExe(),
            "-Drebel.griffin.bootstrap_run=true",
            "-Drebel.griffin.bootstrap_path=" + bootstrapPath,
            "-javaagent:" + jrebel.getJarFile().getAbsolutePath(),
            "-jar", jrebel.getJarFile().getAbsolutePath()
    );
    log.info("Bootstrap generation args: " + args);

    SafeExec.ExecResult result = new SafeExec("UTF-8").exec(args.toArray(new String[args.size()]));

    boolean generationSucceeded = false;
    // Only the exit code decides success; stdout and stderr are logged in both cases but never
    // inspected.
    if (result.exitCode != 0) {
      log.error("Bootstrap generator exited with error code " + result.exitCode
          + ", output from command was:\n" + result.output
          + "\n\nError stream output was:\n" + result.errorOutput);
    }
    else {
      log.info("Bootstrap generator output was:\n" + result.output
          + "\n\nError stream output was:\n" + result.errorOutput);
      generationSucceeded = true;
    }

    if (!generationSucceeded) {
      throw JRebelClientAdapter.getInstance().newException("Bootstrap generation failed!");
    }

    // Returns the path chosen before launch; whether the file now exists is not checked here.
    return bootstrapPath;
  }

  // Builds a bootstrap jar file name from the current time in milliseconds.
  private static String getUniqueFilename() {
    return JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX + System.currentTimeMillis() + ".jar";
  }
}
