package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.stats.DebuggerStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainer;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainerManager;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

/**
 * {@link MetricsStatistics} over the statistics repository (stats.bin in the JRebel metadata directory): every
 * write goes to today's record and the common counters and is committed at once; the figures are sums over the
 * days. Used containers and the listeners' findings are kept in the preferences of the same directory.
 */
public class RepositoryMetricsStatistics implements MetricsStatistics {

  private static final long MILLIS_PER_DAY = 24 * 3600 * 1000L;

  private final StatisticsRepository repo;
  private final Preferences preferences;
  private final UsedContainerManager containers;

  public RepositoryMetricsStatistics(File metadataDir, StatisticsRepository repo) {
    this.repo = repo;
    this.preferences = PreferencesFactory.getInstance(metadataDir);
    this.containers = new UsedContainerManager(preferences);
  }

  private static long today() {
    return StatisticsTime.getCurrentDayId();
  }

  private long sumDaily(DailyFieldId field, long fromDay, long toDay) {
    long sum = 0;
    for (long day = fromDay; day <= toDay; day++) {
      sum += repo.getDailyField(day, field, 0);
    }
    return sum;
  }

  /** A timestamp field as written, or 0 when none was recorded. */
  private long timestamp(CommonFieldId field) {
    long value = repo.getCommonField(field);
    return value <= 0 || value == Long.MAX_VALUE ? 0 : value;
  }

  @Override
  public float getRedeployLengthInSeconds() {
    long deploys = sumDaily(DailyFieldId.DEPLOY_COUNT, today() - 364, today());
    if (deploys > 0) {
      return sumDaily(DailyFieldId.TOTAL_DEPLOY_TIME, today() - 364, today()) / 1000f / deploys;
    }
    long startups = sumDaily(DailyFieldId.TRACKED_STARTUP_COUNT, today() - 364, today());
    if (startups > 0) {
      return sumDaily(DailyFieldId.TOTAL_STARTUP_TIME, today() - 364, today()) / 1000f / startups;
    }
    return 0;
  }

  @Override
  public int getRedeployCountLast30Days() {
    return (int) sumDaily(DailyFieldId.RELOAD_COUNT, today() - 29, today());
  }

  @Override
  public int getRedeployCountLast365Days() {
    return (int) sumDaily(DailyFieldId.RELOAD_COUNT, today() - 364, today());
  }

  @Override
  public int getRemoteSyncCountLast30Days() {
    return (int) sumDaily(DailyFieldId.REMOTE_SYNC_COUNT, today() - 29, today());
  }

  @Override
  public int getRemoteSyncCountLast365Days() {
    return (int) sumDaily(DailyFieldId.REMOTE_SYNC_COUNT, today() - 364, today());
  }

  @Override
  public void writeStartup() {
    int maxHeapMb = (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
    long day = today();
    repo.incrementDailyField(day, DailyFieldId.STARTUP_COUNT, 1);
    repo.setDailyField(day, DailyFieldId.MAX_HEAP_SIZE, Math.max(maxHeapMb, repo.getDailyField(day, DailyFieldId.MAX_HEAP_SIZE, 0)));
    repo.commit();
  }

  @Override
  public long getLastRedeployTime() {
    return timestamp(CommonFieldId.LAST_REDEPLOY_TIMESTAMP);
  }

  @Override
  public int getHistoryLengthInDays() {
    long first = getFirstSavedRedeploy();
    long last = getLastRedeployTime();
    return first == 0 || last == 0 ? 0 : (int) ((last - first) / MILLIS_PER_DAY);
  }

  @Override
  public long getFirstSavedRedeploy() {
    return timestamp(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP);
  }

  @Override
  public int getTurnaroundTime() {
    return Math.round(getRedeployLengthInSeconds());
  }

  /** The reloads made before the given time: the total less those of the later days. */
  @Override
  public long getTotalRedeployCount(long before) {
    return countBefore(CommonFieldId.TOTAL_RELOAD_COUNT, DailyFieldId.RELOAD_COUNT, before);
  }

  @Override
  public long getTotalRemoteSyncCount(long before) {
    return countBefore(CommonFieldId.TOTAL_RESYNC_COUNT, DailyFieldId.REMOTE_SYNC_COUNT, before);
  }

  private long countBefore(CommonFieldId total, DailyFieldId daily, long before) {
    long lastDay = StatisticsTime.getDayIdFromUTCTime(before - 1);
    return Math.max(0, repo.getCommonField(total) - sumDaily(daily, lastDay + 1, today()));
  }

  @Override
  public long getRedeployCountThisHeartbeatInterval() {
    return repo.getCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT);
  }

  @Override
  public void writeHeartbeat() {
    repo.setCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 0);
    repo.commit();
  }

  @Override
  public void writeReload(String[] classes) {
    long now = Time.currentTimeMillis();
    long day = today();
    repo.incrementDailyField(day, DailyFieldId.RELOAD_COUNT, 1);
    repo.incrementDailyField(day, DailyFieldId.TRACKED_RELOAD_COUNT, classes == null ? 0 : classes.length);
    repo.incrementCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, 1);
    repo.incrementCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 1);
    repo.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, now);
    if (getFirstSavedRedeploy() == 0) {
      repo.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, now);
    }
    repo.commit();
  }

  @Override
  public void writeRemoteSync() {
    repo.incrementDailyField(today(), DailyFieldId.REMOTE_SYNC_COUNT, 1);
    repo.incrementCommonField(CommonFieldId.TOTAL_RESYNC_COUNT, 1);
    repo.setCommonField(CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP, Time.currentTimeMillis());
    repo.commit();
  }

  @Override
  public void updateAppInfo() {
    int usedMb = (int) (Runtime.getRuntime().totalMemory() / (1024 * 1024));
    long day = today();
    if (usedMb > repo.getDailyField(day, DailyFieldId.MAX_MEMORY_USED, 0)) {
      repo.setDailyField(day, DailyFieldId.MAX_MEMORY_USED, usedMb);
      repo.commit();
    }
  }

  @Override
  public void clearUsedContainers() {
    containers.clearUsedContainers();
  }

  @Override
  public UsedContainer[] getUsedContainers() {
    return containers.getUsedContainers();
  }

  @Override
  public long getTimeToReadRedeployStats() {
    return repo.getLoadTimeInMillis();
  }

  @Override
  public void initStatsListeners() {
    StatisticsCollector collector = StatisticsCollectorFactory.getInstance();
    collector.addItemAddedListener(containers.createListener());
    collector.addItemAddedListener(new SpringStatsListener(preferences));
    collector.addItemAddedListener(new JVMLanguageStatsListener(preferences));
    collector.addItemAddedListener(new DebuggerStatsListener(preferences));
    collector.addItemAddedListener(new StatisticsCollector.ItemAddedListener() {
      @Override
      public void itemAdded(String key, String value) {
        long day = today();
        Map<String, String> properties = new HashMap<String, String>(repo.getDailyProperties(day));
        if (!value.equals(properties.put(key, value))) {
          repo.setDailyProperties(day, properties);
          repo.commit();
        }
      }

      @Override
      public String getType() {
        return "property";
      }
    });
  }

  /**
   * The days from {@code sinceDate} up to (not including) {@code untilDate}; compressed, only the days that have
   * a record.
   */
  @Override
  public List<Daily> getDailyStatistics(LocalDate sinceDate, LocalDate untilDate, boolean compress) {
    List<Daily> result = new ArrayList<Daily>();
    long until = StatisticsTime.getDayIdFromUTCTime(untilDate.toMillis());
    for (long day = StatisticsTime.getDayIdFromUTCTime(sinceDate.toMillis()); day < until; day++) {
      if (!compress || repo.isDailyInfoExists(day)) {
        result.add(new RepositoryDaily(day));
      }
    }
    return result;
  }

  @Override
  public List<Daily> getDailyStatistics(LocalDate sinceDate, LocalDate untilDate) {
    return getDailyStatistics(sinceDate, untilDate, false);
  }

  private class RepositoryDaily implements Daily {
    private final long day;

    RepositoryDaily(long day) {
      this.day = day;
    }

    private long field(DailyFieldId id) {
      return repo.getDailyField(day, id, 0);
    }

    @Override
    public int getStat(DailyStatType type) {
      DailyFieldId id = type == DailyStatType.STARTUP ? DailyFieldId.STARTUP_COUNT
          : type == DailyStatType.RELOAD ? DailyFieldId.RELOAD_COUNT
          : type == DailyStatType.RELOADABLE_CLASSES ? DailyFieldId.RELOADABLE_CLASSES_COUNT
          : type == DailyStatType.MAX_HEAP_SIZE ? DailyFieldId.MAX_HEAP_SIZE
          : DailyFieldId.MAX_MEMORY_USED;
      return (int) field(id);
    }

    @Override
    public Map<String, String> getProperties() {
      if (!repo.isDailyInfoExists(day)) {
        return Collections.emptyMap();
      }
      return repo.getDailyProperties(day);
    }

    @Override
    public LocalDate getDate() {
      return LocalDate.from(StatisticsTime.getUTCTimeFromDayId(day));
    }

    @Override
    public int getStartupCount() {
      return (int) field(DailyFieldId.STARTUP_COUNT);
    }

    @Override
    public String getDevelopmentPattern() {
      long deploys = field(DailyFieldId.DEPLOY_COUNT);
      long starts = field(DailyFieldId.TRACKED_STARTUP_COUNT);
      if (deploys == 0 && starts == 0) {
        return null;
      }
      return deploys >= starts ? "redeploy" : "restart";
    }

    private int average(DailyFieldId total, DailyFieldId count) {
      long n = field(count);
      return n == 0 ? 0 : (int) (field(total) / 1000 / n);
    }

    @Override
    public int getAverageTimeByDeploy() {
      return average(DailyFieldId.TOTAL_DEPLOY_TIME, DailyFieldId.DEPLOY_COUNT);
    }

    @Override
    public int getAverageTimeByStart() {
      return average(DailyFieldId.TOTAL_STARTUP_TIME, DailyFieldId.TRACKED_STARTUP_COUNT);
    }

    /** Seconds the day's reloads saved, each sparing one redeploy. */
    @Override
    public int getAverageTimeSavedByDeploy() {
      return (int) (getAverageTimeByDeploy() * field(DailyFieldId.RELOAD_COUNT));
    }

    /** Seconds the day's reloads saved, each sparing one restart. */
    @Override
    public int getAverageTimeSavedByStart() {
      return (int) (getAverageTimeByStart() * field(DailyFieldId.RELOAD_COUNT));
    }
  }
}
