package org.zeroturnaround.common.util;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Notices when the computer has been asleep or hibernated: the wall clock then jumps far past the detector's
 * regular tick. The jump is written to the log (licence leases and timings read after it are from before the sleep).
 */
public class HibernateDetector {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HibernateDetector.class);

  private static final HibernateDetector INSTANCE = new HibernateDetector();
  private static final long TICK_MILLIS = TimeUnit.SECONDS.toMillis(10);
  private static final long SLEEP_THRESHOLD_MILLIS = TimeUnit.MINUTES.toMillis(1);

  private final Clock clock = new SystemClock();
  private boolean started;
  private volatile long lastTick;

  public static HibernateDetector getInstance() {
    return INSTANCE;
  }

  public synchronized void start() {
    if (started) {
      return;
    }
    started = true;
    lastTick = clock.currentTimeMillis();
    SharedScheduler.getExecutor().scheduleWithFixedDelay(this::tick, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
  }

  private void tick() {
    long now = clock.currentTimeMillis();
    long asleep = now - lastTick - TICK_MILLIS;
    lastTick = now;
    if (asleep > SLEEP_THRESHOLD_MILLIS) {
      log.info("Computer woke up after hibernation/sleep of about {} s", TimeUnit.MILLISECONDS.toSeconds(asleep));
    }
  }
}
