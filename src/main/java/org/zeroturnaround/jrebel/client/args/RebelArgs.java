package org.zeroturnaround.jrebel.client.args;

import java.io.File;

import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.jrebel.client.JRebelNativeAgent;
import org.zeroturnaround.jrebel.client.bootstrap.JRebelBootstrapUtil;

/**
 * The JVM arguments that install JRebel. Each also matches the same kind of argument given with another
 * path, so it serves to look JRebel up in existing arguments too.
 */
public class RebelArgs {

  private static final String JREBEL_JAR_PATTERN = ".*jrebel.*\\.jar.*";
  private static final String BOOTSTRAP_PATTERN = ".*" + JRebelBootstrapUtil.JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX + ".*";

  /**
   * @return <code>-javaagent:</code> with the jrebel.jar
   */
  public static IArgument agent(File jrebelJar) {
    return Arg.tripleWithPath("-javaagent", ":", jrebelJar).withValuesMatching(JREBEL_JAR_PATTERN);
  }

  /**
   * @return <code>-agentpath:</code> with the native agent library
   */
  public static IArgument nativeAgent(File agentLib) {
    return Arg.tripleWithPath("-agentpath", ":", agentLib).withValuesMatching(JRebelNativeAgent.NATIVE_AGENT_PATTERN);
  }

  /**
   * @return a JRebel bootstrap jar prepended to the boot class path (before Java 9)
   */
  public static IArgument bootClasspath(File bootstrapJar) {
    return Arg.tripleWithPaths("-Xbootclasspath/p", ":", bootstrapJar).withValuesMatching(BOOTSTRAP_PATTERN);
  }

  /**
   * @return matches any JRebel bootstrap jar on the boot class path
   */
  public static IArgument bootClasspath() {
    return Arg.tripleWithPaths("-Xbootclasspath/p", ":").withValuesMatching(BOOTSTRAP_PATTERN);
  }

  /**
   * @return the JRebel bootstrap's argument file, <code>@patches.txt</code> (Java 9 and later)
   */
  public static IArgument patches(File patchesFile) {
    return Arg.tripleWithPath("", "@", patchesFile);
  }
}
