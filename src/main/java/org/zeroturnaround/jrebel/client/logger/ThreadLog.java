package org.zeroturnaround.jrebel.client.logger;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.Map;

/**
 * Writes the stack traces of all threads to the plug-in log every {@code rebel.log.dump_stack_traces}
 * seconds, when that is set above 0 (for finding hangs).
 */
public class ThreadLog implements Runnable {

  private static final ThreadLog instance = new ThreadLog();

  private Thread thread;

  public static ThreadLog getInstance() {
    return instance;
  }

  public synchronized void start() {
    int seconds = RebelConf.getInteger("rebel.log.dump_stack_traces", 0);
    if (seconds <= 0 || thread != null) {
      return;
    }
    intervalMillis = seconds * 1000L;
    thread = new Thread(this, "jrebel-thread-log");
    thread.setDaemon(true);
    thread.start();
  }

  private long intervalMillis;

  public void run() {
    Log log = Log.getInstance(ThreadLog.class);
    try {
      while (true) {
        Thread.sleep(intervalMillis);
        StringBuilder sb = new StringBuilder("Thread dump:\n");
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
          sb.append('"').append(e.getKey().getName()).append("\" ").append(e.getKey().getState()).append('\n');
          for (StackTraceElement el : e.getValue()) {
            sb.append("\tat ").append(el).append('\n');
          }
        }
        log.info(sb.toString());
      }
    } catch (InterruptedException e) {
      // stop
    }
  }
}
