/*
 * Runs an external command with an environment built from scratch and collects its exit code and
 * output. A process is started with only the given variables, and one daemon thread per output
 * stream drains it while the caller waits. The wait is optionally bounded by a time-out, after
 * which the process is killed. The reader threads are then joined for up to two seconds each
 * before the buffers are read. Text output is read line by line in the configured charset, while
 * execBinOut keeps standard output as raw bytes; the setters return the instance so they can be
 * chained before exec.
 */
package org.zeroturnaround.common.exec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SafeExec {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SafeExec.class);

  /**
   * Default environment with a single entry that maps JAVA_TOOL_OPTIONS to an empty value; start()
   * clears the inherited environment and copies only the given map, so this is all the child sees.
   */
  public static final Map<String, String> EMPTY_ENV = new HashMap<String, String>();

  static {
    // Explicitly clear this env variable for the launched processes
    EMPTY_ENV.put("JAVA_TOOL_OPTIONS", "");
  }

  public static class ExecResult {
    public final int exitCode;
    public final String output;
    public final String errorOutput;

    public ExecResult(int exitCode, String output, String errorOutput) {
      this.exitCode = exitCode;
      this.output = output;
      this.errorOutput = errorOutput;
    }

    /**
     * Trims first so the '\n' appended after every line does not make the last line empty: output
     * "a\nb\n" gives "b", and output with no newline comes back whole, trimmed.
     */
    public String lastLineOfOutput() {
      String trimmed = output.trim();
      int lastLine = trimmed.lastIndexOf('\n');
      return lastLine > -1 ? trimmed.substring(lastLine + 1).trim() : trimmed;
    }
  }

  public static class BinExecResult {
    public final int exitCode;
    public final byte[] output;
    public final String errorOutput;

    public BinExecResult(int exitCode, byte[] output, String errorOutput) {
      this.exitCode = exitCode;
      this.output = output;
      this.errorOutput = errorOutput;
    }
  }

  /**
   * Null makes the Scanner use the platform default charset.
   */
  private final String charset;
  /**
   * Zero (the default) means waiting without a limit.
   */
  private long timeOutInMs;
  private File workDir;

  public SafeExec(String charset) {
    this.charset = charset;
  }

  public SafeExec setTimeOutInMs(long timeOut) {
    timeOutInMs = timeOut;
    return this;
  }

  public SafeExec setWorkDir(File workDir) {
    this.workDir = workDir;
    return this;
  }

  public static ExecResult execute(String... cmdArray) throws IOException {
    return execute(EMPTY_ENV, cmdArray);
  }

  public static ExecResult execute(Map<String, String> env, String... cmdArray) throws IOException {
    // The static form uses the platform charset, no time-out and the current working directory.
    return new SafeExec(null).exec(env, cmdArray);
  }

  public ExecResult exec(String... cmdArray) throws IOException {
    return exec(EMPTY_ENV, cmdArray);
  }

  private ExecResult exec(Map<String, String> env, String... cmdArray) throws IOException {
    final StringBuffer stdOut = new StringBuffer();
    final StringBuffer errOut = new StringBuffer();
    Process p = start(env, cmdArray);
    Thread input = processInputStream(p.getInputStream(), stdOut);
    Thread error = processInputStream(p.getErrorStream(), errOut);
    await(p, input, error);
    // The buffers are read only after the reader threads were joined, so they hold whatever was
    // read within the join limit.
    return new ExecResult(p.exitValue(), stdOut.toString(), errOut.toString());
  }

  private Process start(Map<String, String> env, String[] cmdArray) throws IOException {
    log.debug("Starting process: {}", Arrays.toString(cmdArray));
    ProcessBuilder pb = new ProcessBuilder(cmdArray);
    if (workDir != null) {
      pb.directory(workDir);
    }

    // Clearing before putAll means nothing from this JVM's environment reaches the child unless it
    // is in env.
    pb.environment().clear();
    pb.environment().putAll(env);

    return pb.start();
  }

  /**
   * Waits for the process (up to the time-out, if one is set) and then for the threads reading its output.
   */
  private void await(Process p, Thread input, Thread error) throws IOException {
    try {
      if (timeOutInMs == 0) {
        p.waitFor();
      } else if (!p.waitFor(timeOutInMs, TimeUnit.MILLISECONDS)) {
        log.warn("The process didn't finish in {} ms", timeOutInMs);
        // Killing the process closes its streams, which lets the reader threads finish within the
        // joins below.
        p.destroyForcibly();
      }
      // Each join is capped at 2000 ms, so a reader that never ends adds at most four seconds.
      input.join(2000);
      error.join(2000);
    } catch (InterruptedException e) {
      // Callers see an interrupted wait as an IOException carrying only the message.
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Like exec, but keeps the standard output as bytes (the licensing command writes binary data).
   */
  public BinExecResult execBinOut(Map<String, String> env, String[] cmdArray) throws IOException {
    final ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
    final StringBuffer errOut = new StringBuffer();
    final Process p = start(env, cmdArray);
    Thread input = new Thread(new Runnable() {
      @Override
      public void run() {
        try (InputStream in = p.getInputStream()) {
          IOUtils.copy(in, stdOut);
        } catch (IOException e) {
          log.warn(e.getMessage(), e);
        }
      }
    }, "jr-exec-is");
    // Daemon, so a reader blocked on a stream cannot keep the JVM alive.
    input.setDaemon(true);
    input.start();
    Thread error = processInputStream(p.getErrorStream(), errOut);
    await(p, input, error);
    return new BinExecResult(p.exitValue(), stdOut.toByteArray(), errOut.toString());
  }

  /**
   * Processes the specified process output.
   * 
   * @param src input stream to be processed
   * @param dest buffer the read lines are appended to
   */
  private Thread processInputStream(final InputStream src, StringBuffer dest) {
    final StringBuffer sharedBuffer = dest;
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try (Scanner sc = (charset == null ? new Scanner(src) : new Scanner(src, charset))) {
          while (sc.hasNextLine()) {
            String line = sc.nextLine();
            log.debug(line);
            // Every line gets '\n' whatever its original terminator, so "x\r\n" is stored as "x\n"
            // and a final unterminated line gains one.
            sharedBuffer.append(line).append('\n');
          }
        } catch (Exception e) {
          // A read failure is only logged; the buffer keeps the lines appended before it.
          log.warn(e.getMessage(), e);
        }
      }
    });
    t.setDaemon(true);
    t.setName("jr-exec-is");
    t.start();
    return t;
  }
}
