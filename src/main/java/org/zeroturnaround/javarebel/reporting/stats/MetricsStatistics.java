/*
 * Defines the contract for recording and querying usage statistics: writers record startup,
 * heartbeat, reload and remote-sync events, and readers get redeploy and remote-sync counts over
 * 30- and 365-day windows, totals, timings and lists of used containers. Per-day figures come back
 * as Daily records, each read one metric at a time through a DailyStatType key.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.LocalDate;

public interface MetricsStatistics {
  
  float getRedeployLengthInSeconds();
  int getRedeployCountLast30Days();
  int getRedeployCountLast365Days();
  int getRemoteSyncCountLast30Days();
  int getRemoteSyncCountLast365Days();
  void writeStartup();
  long getLastRedeployTime();
  int getHistoryLengthInDays();
  long getFirstSavedRedeploy();
  int getTurnaroundTime();
  long getTotalRedeployCount(long lastSentToWS);
  long getTotalRemoteSyncCount(long lastSentToWS);
  long getRedeployCountThisHeartbeatInterval();
  void writeHeartbeat();
  void writeReload(String[] classes);
  void writeRemoteSync();
  void updateAppInfo();
  void clearUsedContainers();
  UsedContainer[] getUsedContainers();
  long getTimeToReadRedeployStats();

  void initStatsListeners();

  List<Daily> getDailyStatistics(LocalDate sinceDate, LocalDate untilDate, boolean compress);
  List<Daily> getDailyStatistics(LocalDate sinceDate, LocalDate untilDate);

  interface Daily {

    /**
     * Looks up one per-day metric by its DailyStatType key, so adding a metric needs a new
     * constant rather than a new getter.
     */
    public int getStat(DailyStatType type);

    public Map<String, String> getProperties();

    public LocalDate getDate();

    public int getStartupCount();

    public String getDevelopmentPattern();

    public int getAverageTimeByDeploy();

    public int getAverageTimeByStart();

    public int getAverageTimeSavedByDeploy();

    public int getAverageTimeSavedByStart();

   }

  /**
   * Uses the type-safe constant pattern: the private constructor means the five static instances
   * are the only ones, so keys can be compared by identity.
   */
  public final static class DailyStatType {

    public static final DailyStatType STARTUP         = new DailyStatType("STARTUP");
    public static final DailyStatType RELOAD          = new DailyStatType("RELOAD");
    public static final DailyStatType RELOADABLE_CLASSES = new DailyStatType("RELOADABLE_CLASSES");
    public static final DailyStatType MAX_HEAP_SIZE   = new DailyStatType("MAX_HEAP_SIZE");
    public static final DailyStatType MAX_MEMORY_USED = new DailyStatType("MAX_MEMORY_USED");

    private final String name;

    private DailyStatType(String name) {
      this.name = name;
    }

    /**
     * Returns the label passed at construction, e.g. "RELOAD" for RELOAD.
     */
    public String toString() {
      return name;
    }

  }
  
}
