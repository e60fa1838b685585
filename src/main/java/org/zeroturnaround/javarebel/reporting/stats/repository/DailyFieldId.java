/*
 * Names eleven per-day counters and measurements, each with a fixed index 0 through 10, matching
 * the length of DayHolder's per-day field array.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository;

public enum DailyFieldId {
  STARTUP_COUNT(0), RELOAD_COUNT(1), REMOTE_SYNC_COUNT(2), TRACKED_RELOAD_COUNT(3), DEPLOY_COUNT(4), TOTAL_DEPLOY_TIME(5), RELOADABLE_CLASSES_COUNT(6),
  MAX_HEAP_SIZE(7), MAX_MEMORY_USED(8), TOTAL_STARTUP_TIME(9), TRACKED_STARTUP_COUNT(10);
  public final int index;
  
  private DailyFieldId(int index) {
    this.index = index;
  }
}
