/*
 * Runs submitted tasks one at a time on a single daemon thread, each no earlier than its requested
 * delay. start() launches the thread, which first sleeps for the initial delay and then repeatedly
 * takes the earliest due task from a DelayQueue. A task that fails with an IOException cause is
 * queued again with retryDelay until its attempt count reaches retryCount. stop() clears the
 * shared run flag and interrupts the thread. add() may be called before start(), and tasks simply
 * wait in the queue.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.IOException;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes metrics tasks with a delay. Retries failed messages.
 */
public class MetricsExecutor implements Runnable {

  private static final Logger log = LoggerFactory.getLogger("Metrics");

  private final DelayQueue<DelayedRunnable> queue = new DelayQueue<DelayedRunnable>();
  private final AtomicBoolean run = new AtomicBoolean();

  private final int retryCount;
  private final long retryDelay;

  private final long initialExecutorDelay;

  private volatile Thread active;

  public MetricsExecutor(int retryCount, long retryDelay) {
    // The initial delay comes from a system property and defaults to 20000 ms when that property
    // is unset.
    this(retryCount, retryDelay, Long.getLong("rebel.metrics.initial_executor_delay", 20000));
  }

  public MetricsExecutor(int retryCount, long retryDelay, long initialExecutorDelay) {
    this.retryCount = retryCount;
    this.retryDelay = retryDelay;
    this.initialExecutorDelay = initialExecutorDelay;
  }

  public void start() {
    // The compare-and-set lets only one caller start a thread while the flag is set. After stop()
    // or after the thread ends, start() can create a new thread.
    if (!run.compareAndSet(false, true)) {
      log.warn("Invalid state, this executor is already running!", new RuntimeException());
      return;
    }

    this.active = new Thread(this);
    this.active.setName("rebel-messaging-executor-" + this.active.getId());
    this.active.setDaemon(true);
    this.active.start();
  }

  @Override
  public void run() {

    try {
      // Tasks added during this sleep stay queued. An interrupt here ends the thread without
      // running any of them.
      Thread.sleep(initialExecutorDelay);

      while (run.get()) {
        // Thread.interrupted() clears the flag, so the exception is raised to leave the loop the
        // same way an interrupt inside take() does.
        if (Thread.interrupted()) {
          throw new InterruptedException();
        }

        DelayedRunnable task = queue.take();
        runTask(task);
      }
    } catch (InterruptedException ex) {
      log.info("Metrics thread interrupted");
      Thread.currentThread().interrupt();
      return;
    } finally {
      // Resetting the flag when the thread ends for any reason lets a later start() succeed.
      run.set(false);
    }
  }

  private void runTask(DelayedRunnable task) {
    try {
      task.getRunnable().run();
    } catch (Exception ex) {
      // Runnable.run cannot throw a checked IOException, so only a wrapped one, found as the
      // cause, is treated as retryable.
      Throwable cause = ex.getCause();

      if (cause instanceof IOException) {

        log.warn("IOException executing metrics task: {}", cause.getMessage());

        // With retryCount 3, the task runs with counts 0, 1, 2 and 3, which is four attempts in
        // all, and is dropped when the count-3 run fails.
        if (task.getCount() < retryCount) {
          task = new DelayedRunnable(task.getRunnable(), retryDelay, task.getCount() + 1);
          add(task);
        } else {
          log.warn("Metrics message dropped, retry count " + retryCount + " exceeded.");
        }
      } else {
        log.error("Unexpected exception executing metrics task", ex);
      }
    }
  }

  public void stop() {
    if (!run.compareAndSet(true, false)) {
      log.warn("Invalid state, this executor was not running!", new RuntimeException());
      return;
    }

    // The interrupt wakes the thread from take() or the initial sleep so that run() returns.
    active.interrupt();
  }

  public void add(Runnable runnable, long delay) {
    add(new DelayedRunnable(runnable, delay, 0));
  }

  private void add(DelayedRunnable runnable) {
    queue.put(runnable);
  }

  /**
   * Holds an absolute due time. getDelay reports the time left, and DelayQueue hands the task out
   * only once that is zero or negative.
   */
  private static class DelayedRunnable implements Delayed {
    private final long startTime;
    private final int count;
    private final long creationTime;
    private final Runnable runnable;

    DelayedRunnable(Runnable runnable, long delayInMillis, int count) {
      this.startTime = delayInMillis + Time.currentTimeMillis();
      this.creationTime = Time.currentTimeMillis();

      this.runnable = runnable;
      this.count = count;
    }

    int getCount() {
      return count;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      return unit.convert(this.startTime - Time.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    Runnable getRunnable() {
      return runnable;
    }

    @Override
    public int compareTo(Delayed o) {
      // Orders tasks by due time and breaks ties by creation time. The cast assumes that every
      // element in the queue is a DelayedRunnable.
      if (this.startTime < ((DelayedRunnable) o).startTime) {
        return -1;
      }
      if (this.startTime > ((DelayedRunnable) o).startTime) {
        return 1;
      }
      return Long.valueOf(this.creationTime).compareTo(((DelayedRunnable) o).creationTime);
    }
  }
}
