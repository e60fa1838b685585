package org.zeroturnaround.jrebel.client.startup;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.zeroturnaround.common.util.ExecutorUtil;

/**
 * The plug-in's shared pool for background and timed work (daemon threads).
 */
public class SharedScheduler {

  private static ScheduledExecutorService executor;

  public static void init() {
    getExecutor();
  }

  public static synchronized ScheduledExecutorService getExecutor() {
    if (executor == null) {
      executor = new ScheduledThreadPoolExecutor(2, ExecutorUtil.daemonThreadFactory("rebel-shared-scheduler-%d"));
    }
    return executor;
  }
}
