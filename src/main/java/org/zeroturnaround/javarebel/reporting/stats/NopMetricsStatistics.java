/*
 * Implements MetricsStatistics so that it records nothing and reports nothing. Each getter returns
 * zero or an empty result, and each write, update or init method has an empty body. This lets
 * callers use the statistics interface without any storage behind it.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.reporting.LocalDate;

public class NopMetricsStatistics implements MetricsStatistics {

  /**
   * One shared, unmodifiable empty list is returned by every daily-statistics query. A caller that
   * tries to add to it gets UnsupportedOperationException.
   */
  private final List<Daily> empty = Collections.unmodifiableList(new ArrayList<Daily>());

  @Override
  public float getRedeployLengthInSeconds() {
    return 0;
  }

  @Override
  public int getRedeployCountLast30Days() {
    return 0;
  }

  @Override
  public int getRedeployCountLast365Days() {
    return 0;
  }

  @Override
  public void writeStartup() {
  }

  @Override
  public long getLastRedeployTime() {
    return 0;
  }

  @Override
  public int getHistoryLengthInDays() {
    return 0;
  }

  @Override
  public long getFirstSavedRedeploy() {
    return 0;
  }

  @Override
  public int getTurnaroundTime() {
    return 0;
  }

  @Override
  public long getTotalRedeployCount(long lastSentToWS) {
    return 0;
  }

  @Override
  public long getRedeployCountThisHeartbeatInterval() {
    return 0;
  }

  @Override
  public void writeHeartbeat() {
  }

  @Override
  public void writeReload(String[] classes) {
  }

  @Override
  public void writeRemoteSync() {
  }

  @Override
  public void updateAppInfo() {
  }

  @Override
  public void clearUsedContainers() {
  }

  @Override
  public UsedContainer[] getUsedContainers() {
    // Returns a new zero-length array on each call rather than null.
    return new UsedContainer[0];
  }

  @Override
  public long getTimeToReadRedeployStats() {
    return 0;
  }

  @Override
  public List<Daily> getDailyStatistics(LocalDate sinceDate,
          LocalDate untilDate, boolean compress) {
    return empty;
  }

  @Override
  public List<Daily> getDailyStatistics(LocalDate sinceDate,
          LocalDate untilDate) {
    // Delegates with compress set to false, which still yields the shared empty list.
    return getDailyStatistics(sinceDate, untilDate, false);
  }

  @Override
  public void initStatsListeners() {
  }

  @Override
  public int getRemoteSyncCountLast30Days() {
    return 0;
  }

  @Override
  public int getRemoteSyncCountLast365Days() {
    return 0;
  }

  @Override
  public long getTotalRemoteSyncCount(long beforeTimestamp) {
    return 0;
  }
  
}
