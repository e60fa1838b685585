/*
 * Names six repository-wide counters and timestamps, each carrying a fixed slot index from 0
 * through 5.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository;

public enum CommonFieldId {
  LAST_REDEPLOY_TIMESTAMP(0), FIRST_REDEPLOY_TIMESTAMP(1), RELOAD_COUNT_SINCEHEARTBEAT(2), TOTAL_RELOAD_COUNT(3), TOTAL_RESYNC_COUNT(4), LAST_REMOTE_SYNC_TIMESTAMP(5);
  public final int index;
  
  private CommonFieldId(int index) {
    this.index = index;
  }
}
