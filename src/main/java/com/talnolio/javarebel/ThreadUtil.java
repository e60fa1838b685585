package com.talnolio.javarebel;

final class ThreadUtil {
  /** Sleeps the given time; an interrupt ends the sleep early and stays set. */
  static void sleepNoInterruption(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
