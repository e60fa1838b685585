package org.zeroturnaround.common.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorUtil {

  /**
   * @param nameFormat thread name, %d is replaced with the thread's number
   * @return an executor with one daemon thread (it does not keep the IDE from exiting)
   */
  public static ScheduledExecutorService newSingleThreadExecutor(String nameFormat) {
    return Executors.newSingleThreadScheduledExecutor(daemonThreadFactory(nameFormat));
  }

  public static ThreadFactory daemonThreadFactory(final String nameFormat) {
    final AtomicInteger count = new AtomicInteger();
    return new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, String.format(nameFormat, count.incrementAndGet()));
        t.setDaemon(true);
        return t;
      }
    };
  }
}
