/*
 * Makes the lease manager's executor threads, numbered from 1, as daemons so they do not keep the
 * JVM alive, and with no context class loader.
 */
package com.talnolio.javarebel;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class LeaseThreadFactory implements ThreadFactory {
  private final AtomicInteger threadCounter = new AtomicInteger(0);

  public Thread newThread(Runnable r) {
    Thread t = new Thread(r, "rebel-leaseManager-" + threadCounter.incrementAndGet());
    t.setContextClassLoader(null);
    t.setDaemon(true);
    return t;
  }
}
