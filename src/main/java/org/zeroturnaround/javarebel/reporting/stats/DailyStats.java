package org.zeroturnaround.javarebel.reporting.stats;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.reporting.LocalDate;

/**
 * The detailed history of {@link RedeployStats}, day by day: startups, reloads, deploy times, the plugins'
 * properties and the app-size figures (kept at their maximum).
 */
public class DailyStats {

  /** Where a record comes from: the current or a legacy core, or the reload history file. */
  public enum StatsType {
    UNKNOWN, LEGACY, CURRENT, LASTSEEN
  }

  private final Map<LocalDate, Day> days = new TreeMap<LocalDate, Day>();

  private synchronized Day day(long time) {
    LocalDate date = LocalDate.from(time);
    Day day = days.get(date);
    if (day == null) {
      day = new Day(date);
      days.put(date, day);
    }
    return day;
  }

  public synchronized MetricsStatistics.Daily getForToday() {
    return day(System.currentTimeMillis());
  }

  public synchronized void registerStartup(long time, StatsType type) {
    day(time).startups++;
  }

  public synchronized void registerReload(long time, StatsType type) {
    day(time).reloads++;
  }

  /** A reload line of the daily file: the plugins that took part in it. */
  public synchronized void registerReload(long time, String... plugins) {
    day(time).trackedReloads += plugins.length;
  }

  public synchronized void registerRunning(long time, String module, boolean hasRebelXml, long seconds) {
    Day day = day(time);
    if (module != null) {
      day.deploys++;
      day.deploySeconds += seconds;
    } else {
      day.starts++;
      day.startSeconds += seconds;
    }
  }

  public synchronized void registerProperty(long time, String property, String value) {
    day(time).properties.put(property, value);
  }

  /** @return true when the value is a new maximum for the day */
  public synchronized boolean registerStat(long time, MetricsStatistics.DailyStatType type, int value) {
    Map<MetricsStatistics.DailyStatType, Integer> stats = day(time).stats;
    Integer old = stats.get(type);
    if (old != null && old >= value) {
      return false;
    }
    stats.put(type, value);
    return true;
  }

  private static class Day implements MetricsStatistics.Daily {
    final LocalDate date;
    final Map<String, String> properties = new HashMap<String, String>();
    final Map<MetricsStatistics.DailyStatType, Integer> stats = new HashMap<MetricsStatistics.DailyStatType, Integer>();
    int startups, reloads, trackedReloads, deploys, starts;
    long deploySeconds, startSeconds;

    Day(LocalDate date) {
      this.date = date;
    }

    @Override
    public int getStat(MetricsStatistics.DailyStatType type) {
      if (type == MetricsStatistics.DailyStatType.STARTUP) return startups;
      if (type == MetricsStatistics.DailyStatType.RELOAD) return reloads;
      Integer value = stats.get(type);
      return value == null ? 0 : value;
    }

    @Override
    public Map<String, String> getProperties() {
      return properties;
    }

    @Override
    public LocalDate getDate() {
      return date;
    }

    @Override
    public int getStartupCount() {
      return startups;
    }

    @Override
    public String getDevelopmentPattern() {
      if (deploys == 0 && starts == 0) {
        return null;
      }
      return deploys >= starts ? "redeploy" : "restart";
    }

    @Override
    public int getAverageTimeByDeploy() {
      return deploys == 0 ? 0 : (int) (deploySeconds / deploys);
    }

    @Override
    public int getAverageTimeByStart() {
      return starts == 0 ? 0 : (int) (startSeconds / starts);
    }

    @Override
    public int getAverageTimeSavedByDeploy() {
      return getAverageTimeByDeploy() * reloads;
    }

    @Override
    public int getAverageTimeSavedByStart() {
      return getAverageTimeByStart() * reloads;
    }
  }
}
