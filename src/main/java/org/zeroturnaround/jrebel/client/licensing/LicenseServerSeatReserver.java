/*
 * Keeps a License Server seat reserved from a background daemon thread while licensing status
 * shows a valid server license that is not an offline lease. init registers a Watcher listener
 * once, and each status change calls start or stop. The thread repeatedly calls reserveSeat,
 * passes the result back to Watcher, and then sleeps on syncLock for one or sixty minutes
 * depending on the returned token type. The listener callbacks and the thread share the started
 * flag, the volatile running flag and syncLock; stop clears both flags and wakes the sleeping
 * thread.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Reserves seat in License Server for the client. Tries to keep the seat reserved while the client runs.
 */
public final class LicenseServerSeatReserver {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseServerSeatReserver.class);

  /**
   * Guards init so that repeated calls never register a second listener.
   */
  private static final AtomicBoolean initialized = new AtomicBoolean(false);
  /**
   * start spawns a thread only when it flips this flag from false to true, and stop flips it back
   * so a later status change can start again.
   */
  private static final AtomicBoolean started = new AtomicBoolean(false);

  private static volatile boolean running = false;
  private static volatile long delayInMinutes = 1;
  private static final Object syncLock = new Object();


  public static void init() {
    if (!initialized.compareAndSet(false, true)) {
      log.debug("Already initializd");
      return;
    }
    Watcher.listenForLicenseChange(new Watcher.Listener() {
      @Override
      public void licenseStatusChanged(LicensingStatus licensingStatus) {
        if (LicenseServerSeatReserver.hasLicenseServerLicense(licensingStatus) && !licensingStatus.license.isOfflineLease() && licensingStatus.isValid()) {
          start();
        }
        else {
          stop();
        }
      }
    });
  }

  private static void start() {
    log.trace("LicenseServerSeatReserver.start(), started: {}, running: {}", started, running);
    if (started.compareAndSet(false, true)) {
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          running = true;
          try {
            while (running) {
              try {
                updateDelay(doPeriodic());
              }
              catch (Exception e) {
                log.error(e);
              }

              try {
                synchronized (syncLock) {
                  // Checking running while holding the lock means a stop issued after the loop
                  // condition is not missed. stop takes the same lock, so it either runs before
                  // this check or its notifyAll wakes the wait.
                  if (running) {
                    syncLock.wait(getDelay());
                  }
                }
              }
              catch (InterruptedException e) {
                // Restores the interrupt flag and ends the thread; the finally block still calls
                // stop, so both flags are reset.
                Thread.currentThread().interrupt();
                return;
              }
            }
          }
          finally {
            stop();
            log.trace("thread finishing");
          }
        }
      }, "rebel.lssr");

      thread.setDaemon(true);
      thread.start();
    }
  }

  private static void stop() {
    log.trace("LicenseServerSeatReserver.stop(), started: {}, running: {}", started, running);
    synchronized (syncLock) {
      running = false;
      started.compareAndSet(true, false);
      syncLock.notifyAll();
    }
  }

  // returns the seat's token type, or -1 if unknown
  private static int doPeriodic() {
    log.trace("LicenseServerSeatReserver.doPeriodic()");
    boolean gotSeat = false;
    LicensingStatus result = null;
    try {
      result = JRebelLicensing.getInstance().reserveSeat();
      Watcher.gotSomeLicensingStatus(result);
      if (result != null && result.isValid()) {
        log.trace("reserved successfully");
        gotSeat = true;
      }

      if(result == null || result.license == null) {
        return -1;
      } else {
        return result.license.getLsTokenType();
      }
    } catch (Licensing.ActivationException ex) {
      log.error(ex);
    }
    finally {
      // A null, invalid or failed reservation calls stop, so running is false and the loop skips
      // the wait and ends after this iteration.
      if (!gotSeat) {
        stop();
      }
    }
    return -1;
  }

  private static long getDelay() {
    return TimeUnit.MINUTES.toMillis(delayInMinutes);
  }

  /**
   * Token type 1 makes the thread poll every 60 minutes; 0, -1 and any other value make it poll
   * every minute.
   */
  private static void updateDelay(int tokenType) {
    switch (tokenType) {
      case 0:
        delayInMinutes = 1;
        break;
      case 1:
        delayInMinutes = 60;
        break;
      default:
        delayInMinutes = 1;
        break;
    }
  }

  private static boolean hasLicenseServerLicense(LicensingStatus status) {

    return status != null && status.license != null && LicenseSource.SERVER == status.license.getLicenseSource();
  }
}
