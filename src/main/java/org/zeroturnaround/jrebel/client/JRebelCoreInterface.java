/*
 * Builds command lines that start a separate Java process on the configured jar and runs them
 * through SafeExec. Both builders put the Java path first, then the rebel.log=false property, then
 * the caller's VM arguments, then the jar part, then the program arguments. Core commands run the
 * jar with -jar and return text results. Licensing commands put the jar on the classpath, name a
 * main class, and return a binary result with a timeout.
 */
package org.zeroturnaround.jrebel.client;

import java.io.IOException;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Execute different JRebel commands.
 * 
 * 
 */
public class JRebelCoreInterface {
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(JRebelCoreInterface.class);

  private final String javaPath;
  private final String jrebelJar;

  public JRebelCoreInterface(String javaPath, String jrebelJar) {
    this.javaPath = javaPath;
    this.jrebelJar = jrebelJar;
  }

  public SafeExec.ExecResult executeCoreCommand(String[] vmArgs, String... programArgs) throws IOException {
    String[] args = prepareArguments(vmArgs, programArgs);
    return SafeExec.execute(args);
  }
  
  public SafeExec.ExecResult executeCoreCommandWithCharset(String charset, String[] vmArgs, String... programArgs) throws IOException {
    String[] args = prepareArguments(vmArgs, programArgs);
    return new SafeExec(charset).exec(args);
  }

  /**
   * 1000 * 60 * 5 = 300000 ms, which is five minutes; the product fits in int before widening to
   * long.
   */
  private static final long TIMEOUT_FOR_LICENSING_COMMAND_CALLS_IN_MILLISECONDS = 1000 * 60 * 5;

  public SafeExec.BinExecResult executeLicensingCommand(String[] vmArgs, String... programArgs) throws IOException {
    log.trace("Found [" + jrebelJar + "]");

    String[] args = prepareArgumentsLicensingCLI(vmArgs, programArgs);
    // The timeout is set on this instance before execBinOut runs, so only licensing calls get it.
    return new SafeExec(null)
        .setTimeOutInMs(TIMEOUT_FOR_LICENSING_COMMAND_CALLS_IN_MILLISECONDS)
        .execBinOut(SafeExec.EMPTY_ENV, args);
  }

  private String[] prepareArguments(String[] vmArgs, String... programArgs) {
    // The two fixed slots after the VM arguments hold -jar and the jar path. For example, vmArgs
    // {"-Xmx64m"} and programArgs {"-v"} give length 6: java, -Drebel.log=false, -Xmx64m, -jar,
    // jar, -v. A null vmArgs throws NullPointerException here.
    String[] args = new String[2 + vmArgs.length + 2 + programArgs.length];
    int vmArgsIndex = 2;
    int programArgsIndex = vmArgsIndex + vmArgs.length + 2;
    args[0] = javaPath;
    args[1] = "-Drebel.log=false";
    System.arraycopy(vmArgs, 0, args, vmArgsIndex, vmArgs.length);
    args[programArgsIndex - 2] = "-jar";
    args[programArgsIndex - 1] = jrebelJar;
    System.arraycopy(programArgs, 0, args, programArgsIndex, programArgs.length);
    return args;
  }

  private String[] prepareArgumentsLicensingCLI(String[] vmArgs, String... programArgs) {
    // This uses three fixed slots (-cp, jar path, main class) instead of two. With empty vmArgs
    // and one program argument, the array has length 6 and the program argument lands at index 5.
    String[] args = new String[2 + vmArgs.length + 3 + programArgs.length];
    int vmArgsIndex = 2;
    int programArgsIndex = vmArgsIndex + vmArgs.length + 3;
    args[0] = javaPath;
    args[1] = "-Drebel.log=false";
    System.arraycopy(vmArgs, 0, args, vmArgsIndex, vmArgs.length);
    args[programArgsIndex - 3] = "-cp";
    args[programArgsIndex - 2] = jrebelJar;
    args[programArgsIndex - 1] = "com.talnolio.javarebel.CLILicensingAPIImpl";
    System.arraycopy(programArgs, 0, args, programArgsIndex, programArgs.length);
    return args;
  }
}
