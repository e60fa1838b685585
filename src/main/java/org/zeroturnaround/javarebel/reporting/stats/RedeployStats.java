/*
 * Keeps JRebel reload statistics in a base directory. It uses one long-lived history file, where
 * each line is a reload timestamp, a heartbeat marker or a remoteSync marker, plus dated daily
 * files whose colon-separated lines are typed by their first field. The constructor deletes
 * surplus daily files, replays the rest into DailyStats, then replays the history file to rebuild
 * the 30-day and 365-day counters relative to startup. At runtime the collector listeners and the
 * public write methods append lines through writeLine. The same timestamp is registered in
 * DailyStats, so memory follows disk.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

/**
 * Handles the reading and writing of all the different statistics
 * {@link RedeployStats} holds both the current summary statistics
 * as well as handling the detailed change history in the {@link DailyStats}.
 */
public class RedeployStats implements ReportingConstants {

  private static final Logger log = LoggerFactory.getLogger("Core-Stat");
  /**
   * Used for both reading and writing, so files written here decode the same way when read back.
   */
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private final File baseDir;
  /**
   * Serves as the reference point for the 30/365-day windows, names the daily file written this
   * session, and starts the five-minute grace period in updateAppInfo.
   */
  private final long startupTime = System.currentTimeMillis();
  // Detailed stats about different application runs.
  private final DailyStats dailyStats = new DailyStats();

  /**
   * When false, internalWriteLine returns before touching disk, but counters and DailyStats are
   * still updated.
   */
  private final boolean writingEnabled;

  // Summary stats
  private int redeployCountLast30Days;
  private int redeployCountLast365Days;
  /**
   * Reset by each heartbeat marker while reading and by writeHeartbeat, so after reading it holds
   * the count of single-field lines after the last marker.
   */
  private int redeployCountThisHeartbeatInterval;
  private int historyLengthInDays;
  private final long timeToReadRedeployStats;
  /**
   * firstSavedRedeploy and lastSavedRedeploy follow file order and stay 0 when the history has no
   * valid reload.
   */
  private long firstSavedRedeploy;
  private long lastSavedRedeploy;
  /**
   * Set only by writeAndRegisterReloadTime, so it stays 0 until the first reload of this session.
   */
  private long lastRedeployTime;
  /**
   * Holds read timestamps first and new ones appended after. getTotalLinesBefore relies on the
   * tail being in ascending order. Each single add, get or size call is synchronized, not
   * sequences of them.
   */
  private final List<Long> redeploys = Collections.synchronizedList(new ArrayList<Long>(100));

  private int remoteSyncCountLast30Days;
  private int remoteSyncCountLast365Days;
  private final List<Long> remoteSyncs = Collections.synchronizedList(new ArrayList<Long>(100));

  private volatile int reloadableClasses;
  /**
   * Set on every app-size event and compared against lastAppSizeSavedTimestamp to decide when the
   * class count has stopped changing.
   */
  private volatile long reloadableClassesTimestamp = 0;
  /**
   * 0 means updateAppInfo waits for the five-minute mark. The server listener sets it to 1 to
   * start updates earlier, and each update sets it to the current time.
   */
  private volatile long lastAppSizeSavedTimestamp = 0;
  /**
   * Fallback for getFirstSavedRedeploy when the history file supplied no reload.
   */
  private long firstLocalReloadTimestamp = 0;

  private class PropertyStatsListener implements StatisticsCollector.ItemAddedListener {

    @Override
    public void itemAdded(String pluginName, String property) {
      // Colons become underscores because ':' separates fields in every stats line, so "a:b" is
      // stored as "a_b".
      pluginName = pluginName.replace(':', '_');
      property = property.replace(':', '_');
      writePropertyLine(pluginName, property);
    }

    @Override
    public String getType() {
      return "property";
    }
  }
  /**
   * One-shot listener: it records seconds from startup to the first server event, then unregisters
   * itself.
   */
  private class ServerStartedStatsListener implements StatisticsCollector.ItemAddedListener {

    @Override
    public void itemAdded(String key, String value) {
      // The cast applies before integer division, so the result is truncated seconds: 2600 ms
      // gives 2, and 400 ms gives 0, which Math.max raises to 1.
      writeServerRunningLine(Math.max((long)(System.currentTimeMillis() - startupTime + 0.5) / 1000, 1L));
      StatisticsCollectorFactory.getInstance().removeItemAddedListener(this);
      // Any value above 0 lets updateAppInfo run before the five-minute mark.
      lastAppSizeSavedTimestamp = 1;
    }

    @Override
    public String getType() {
      return "server";
    }
  }

  private class ModuleDeployStatsListener implements StatisticsCollector.ItemAddedListener {

    @Override
    public void itemAdded(String key, String value) {
      // Expects "flag:millis", so "true:2600" gives hasRebelXml true and 2 seconds.
      String[] split = value.split(":");
      writeRunningLine(key.replace(':', '_'), "true".equals(split[0]), Math.max((long)(Long.parseLong(split[1]) + 0.5) / 1000, 1L));
    }

    @Override
    public String getType() {
      return "module";
    }
  }

  private class AppSizeStatsListener implements StatisticsCollector.ItemAddedListener {

    @Override
    public void itemAdded(String type, String value) {
      // Only counts events; the type and value are ignored.
      reloadableClasses++;
      reloadableClassesTimestamp = System.currentTimeMillis();
    }

    @Override
    public String getType() {
      return "app-size";
    }
  }

  public RedeployStats(File baseDir, boolean writingEnabled) {
    if (!baseDir.isDirectory()) {
      throw new IllegalStateException("Directory '" + baseDir + "' does not exist or is not a directory.");
    }

    long time = System.currentTimeMillis();
    log.trace("Initialize statistics from directory {}", baseDir);

    this.baseDir = baseDir;
    this.writingEnabled = writingEnabled;

    // Cleaning runs before reading so deleted files are not loaded, and the daily files are read
    // before the history file.
    File statsFile = new File(baseDir, getStatsFileName());
    cleanOlderStatistics(baseDir);
    readDailyStatistics(baseDir);
    if (statsFile.exists()) {
      readReloads(statsFile);
    }

    timeToReadRedeployStats = System.currentTimeMillis() - time;
    log.info("Read done in " + timeToReadRedeployStats + " ms");
  }

  public void initStatsListeners(StatisticsCollector.ItemAddedListener... additionalStatsListeners) {
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new PropertyStatsListener());
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new ServerStartedStatsListener());
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new ModuleDeployStatsListener());
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new AppSizeStatsListener());
    // Extra listeners are registered after the four built-in ones on the same shared collector.
    for (int i = 0; i < additionalStatsListeners.length; i++) {
      StatisticsCollectorFactory.getInstance().addItemAddedListener(additionalStatsListeners[i]);
    }
  }

  public DailyStats getDailyStats() {
    return dailyStats;
  }

  public File getBaseDir() {
    return baseDir;
  }

  public long getFirstSavedRedeploy() {
    long time = firstSavedRedeploy;
    return time == 0 ? firstLocalReloadTimestamp : time;
  }

  public long getTotalRedeployCount(long now) {
    return getTotalLinesBefore(now, redeploys);
  }

  public long getTotalRemoteSyncCount(long now) {
    return getTotalLinesBefore(now, remoteSyncs);
  }

  /**
   * Counts entries not later than now by walking back from the end, counting entries later than
   * now and stopping at the first that is not. Example: [10,20,30,40] with now 25 counts 40 and
   * 30, stops at 20, and returns 4-2=2. An empty list or a first entry not before now gives 0.
   */
  private long getTotalLinesBefore(long now, List<Long> redeploys) {
    int count = 0;
    if (!redeploys.isEmpty() && redeploys.get(0) < now) {
      for (int i = redeploys.size() - 1; i > 0; i--) {
        if (redeploys.get(i) > now) {
          count++;
        } else {
          break;
        }
      }
      return redeploys.size() - count;
    }
    return 0;
  }

  public long getRedeployCountThisHeartbeatInterval() {
    return redeployCountThisHeartbeatInterval;
  }

  public int getRedeployCountLast30Days() {
    return redeployCountLast30Days;
  }

  public int getRedeployCountLast365Days() {
    return redeployCountLast365Days;
  }

  public int getRemoteSyncCountLast30Days() {
    return remoteSyncCountLast30Days;
  }

  public int getRemoteSyncCountLast365Days() {
    return remoteSyncCountLast365Days;
  }

  /**
   * Returns the time of the last reload in this session, falling back to the last saved reload.
   */
  public long getLastRedeployTime() {
    long time = lastRedeployTime;
    return time == 0 ? lastSavedRedeploy : time;
  }

  public long getTimeToReadRedeployStats() {
    return timeToReadRedeployStats;
  }

  public int getHistoryLengthInDays() {
    return historyLengthInDays;
  }

  private String getStatsFileName() {
    return "javarebel.stats";
  }

  private SimpleDateFormat getDailyUpdateFileFormat() {
    // A new formatter per call means no instance is shared; names look like javarebel_ followed by
    // an eight-digit date and .stats.
    return new SimpleDateFormat("'javarebel_'yyyyMMdd'.stats'", Locale.US);
  }

  /**
   * Returns -1 for unparsable or negative text without recording it. Otherwise it appends to
   * redeploys, updates first/last saved and bumps the window counters.
   */
  private long parseReloadTimestamp(String str) {
    long then = parseLong(str);
    if (then < 0) {
      return -1;
    }
    redeploys.add(then);
    if (firstSavedRedeploy == 0) {
      firstSavedRedeploy = then;
    }
    lastSavedRedeploy = then;
    // Windows are measured from startupTime, not from the current time.
    if (isWithin30Days(startupTime, then)) {
      redeployCountLast30Days++;
    }
    if (isWithin365Days(startupTime, then)) {
      redeployCountLast365Days++;
    }
    return then;
  }

  private long parseLong(String str) {
    try {
      return Long.parseLong(str);
    } catch (NumberFormatException e) {
      if (log.isTraceEnabled()) {
        log.trace(e.getMessage(), e);
      }
      // Callers treat any negative result as invalid.
      return -1;
    }
  }

  private void parseRemoteSyncTimestamp(String str) {
    long then = parseLong(str);
    if (then < 0) {
      return;
    }
    remoteSyncs.add(then);
    if (isWithin30Days(startupTime, then)) {
      remoteSyncCountLast30Days++;
    }
    if (isWithin365Days(startupTime, then)) {
      remoteSyncCountLast365Days++;
    }
  }

  /**
   * Reads "startup:time:flag[:heapMb]". Fewer than three fields gives UNKNOWN with nothing
   * registered, and a number error still returns the type but may skip registration.
   */
  private DailyStats.StatsType parseStartupLine(String[] data) {
    if (data.length < 3) {
      return DailyStats.StatsType.UNKNOWN;
    }

    DailyStats.StatsType type =
        "0".equals(data[2]) || "0".equals(data[1]) ? DailyStats.StatsType.LEGACY : DailyStats.StatsType.CURRENT;

    try {
      // The larger of fields 1 and 2 is taken, so a timestamp beside a 0/1 flag in either position
      // yields the timestamp. Example: "startup:T:0:512" registers a LEGACY startup at T with 512
      // MB heap.
      long time = Math.max(Long.parseLong(data[1]), Long.parseLong(data[2]));
      dailyStats.registerStartup(time, type);
      if (data.length > 3) { // If it has max memory line
        int memory = Integer.parseInt(data[3]);
        dailyStats.registerStat(time, MetricsStatistics.DailyStatType.MAX_HEAP_SIZE, memory);
      }
    } catch (NumberFormatException ignored) {
    }

    return type;
  }

  private void parseRunningLine(String[] data) {
    try {
      long time = Long.parseLong(data[1]);
      // Handles "running:time:seconds", where field length-2 is the time and so never "1" and
      // module stays null, and "running:time:module:flag:seconds".
      boolean hasRebelXml = "1".equals(data[data.length - 2]);
      long value = Long.parseLong(data[data.length - 1]);
      String module = data.length > 3 ? data[2] : null;
      dailyStats.registerRunning(time, module, hasRebelXml, value);
    } catch (Exception ignored) {
    }
  }

  private void parseReloadLine(String[] data) {
    try {
      long time = Long.parseLong(data[1]);
      // Registers one reload per plugin field, so "reload:T" alone registers nothing.
      for (int i = 2; i < data.length; i++) {
        dailyStats.registerReload(time, data[i]);
      }
    } catch (Exception ignored) {
    }
  }

  private void parsePropertyLine(String[] data) {
    try {
      long time = Long.parseLong(data[1]);
      String property = data[2];
      String value = data[3];
      dailyStats.registerProperty(time, property, value);
    } catch (Exception ignored) {
    }
  }

  private void parseStatLine(MetricsStatistics.DailyStatType type, String[] data) {
    try {
      long time = Long.parseLong(data[1]);
      int value = Integer.parseInt(data[2]);
      dailyStats.registerStat(time, type, value);
    } catch (Exception ignored) {
    }
  }

  /**
   * "javarebel.stats" fails the prefix check, keeping the history file out of daily processing.
   */
  private boolean isStatisticsFile(String filename) {
    if (filename.startsWith("javarebel_") && filename.endsWith(".stats")) {
      try {
        getDailyUpdateFileFormat().parse(filename);
      } catch (ParseException ignored) {
        return false;
      }
      return true;
    }
    return false;
  }

  private void readDailyStatistics(File base) {
    for (String file : base.list()) {
      if (isStatisticsFile(file)) {
        initDailyStatistics(new File(base, file));
      }
    }
  }

  private void cleanOlderStatistics(File base) {
    String[] files = base.list();
    List<String> list = new ArrayList<String>();
    for (String file : files) {
      if (isStatisticsFile(file)) {
        list.add(file);
      }
    }
    // The fixed-width yyyyMMdd part makes name order chronological, so the oldest files sort
    // first.
    Collections.sort(list);

    // Keeps the newest seven: with 10 files, indices 0 to 2 are deleted, and with seven or fewer
    // nothing is deleted. Failed deletions are only logged.
    for (int i = 0; i < list.size() - 7; i++) {
      try {
        if (new File(base, list.get(i)).delete()) {
          log.info("Deleted old statistics file '{}'", list.get(i));
        }
      } catch (Exception e) {
        log.trace("Deleting '" + list.get(i) + "' failed", e);
      }
    }
  }

  private void readReloads(File file) {
    // Files over 32 MiB are skipped entirely, leaving all reload counters at their defaults.
    if (file.length() > 32 * 1024 * 1024L) {
      log.warn("Failed to read statistics from {} - file too large", file);
      return;
    }

    log.info("Read statistics from {}", file);

    try {
      BufferedReader in = new BufferedReader(
          new InputStreamReader(new FileInputStream(file), UTF_8));
      try {
        redeployCountThisHeartbeatInterval = 0;
        String line;
        while ((line = in.readLine()) != null) {
          String[] data = line.split(":");
          // A line without a colon is a bare reload timestamp, as written by
          // writeReloadTimestampToStats.
          if (data.length == 1) {
            if ("--- heartbeat ---".equals(line)) {
              redeployCountThisHeartbeatInterval = 0;
              continue;
            }
            redeployCountThisHeartbeatInterval++;
            long time = parseReloadTimestamp(line);
            if (time != -1) {
              dailyStats.registerReload(time, DailyStats.StatsType.LASTSEEN);
            }
            continue;
          }
          // writeHeartbeat writes "--- heartbeat ---:time", which splits into two fields.
          if (data.length == 2 && "--- heartbeat ---".equals(data[0])) {
            redeployCountThisHeartbeatInterval = 0;
          }
          if (data.length == 2 && "remoteSync".equals(data[0])) {
            parseRemoteSyncTimestamp(data[1]);
          }
        }
      } finally {
        in.close();
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }

    // Whole days, truncated: 36 hours between first and last reload gives 1, and no reloads gives
    // 0.
    historyLengthInDays = (int)((lastSavedRedeploy - firstSavedRedeploy) / (24 * 60 * 60 * 1000));
  }

  private void initDailyStatistics(File file) {
    log.info("Read daily statistics from {}", file);
    try {
      BufferedReader in = new BufferedReader(
          new InputStreamReader(new FileInputStream(file), UTF_8));
      try {
        redeployCountThisHeartbeatInterval = 0;
        String line;
        while ((line = in.readLine()) != null) {
          // Lines of any other kind, such as remoteSync, are skipped.
          String[] data = line.split(":");
          if ("startup".equals(data[0])) {
            parseStartupLine(data);
          } else if ("plugininfo".equals(data[0])) {
            parsePropertyLine(data);
          } else if ("running".equals(data[0])) {
            parseRunningLine(data);
          } else if ("reload".equals(data[0])) {
            parseReloadLine(data);
          } else if ("reloadable-classes".equals(data[0])) {
            parseStatLine(MetricsStatistics.DailyStatType.RELOADABLE_CLASSES, data);
          } else if ("max-memory-used".equals(data[0])) {
            parseStatLine(MetricsStatistics.DailyStatType.MAX_MEMORY_USED, data);
          }
        }
      } finally {
        in.close();
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * Counters are bumped directly because a reload happening now falls inside both windows.
   */
  public void writeAndRegisterReloadTime(boolean isGriffin) {
    long now = writeReloadTimestampToStats();
    dailyStats.registerReload(now, isGriffin ? DailyStats.StatsType.CURRENT : DailyStats.StatsType.LEGACY);
    lastRedeployTime = now;
    redeploys.add(now);
    redeployCountLast30Days++;
    redeployCountLast365Days++;
    redeployCountThisHeartbeatInterval++;
    if (firstLocalReloadTimestamp == 0) {
      firstLocalReloadTimestamp = now;
    }
  }

  public void writeAndRegisterRemoteSync() {
    // The history and daily lines each take their own current time, and memory keeps the history
    // one.
    long now = writeLongHistory("remoteSync");
    writeDailyLine("remoteSync");
    remoteSyncs.add(now);
    remoteSyncCountLast30Days++;
    remoteSyncCountLast365Days++;
  }

  private long writeReloadTimestampToStats() {
    return writeLongHistory(null);
  }

  public void updateAppInfo() {
    long now = System.currentTimeMillis();
    // if we have some information or startup was more than 5 minutes ago
    if (lastAppSizeSavedTimestamp > 0 || (startupTime + 5 * 60 * 1000) < now) {
      // totalMemory is the current heap size in MB and is recorded under MAX_MEMORY_USED; a line
      // is written only when registerStat returns true.
      int maxMemoryUsedMb = (int)(Runtime.getRuntime().totalMemory() / (1024 * 1024));
      if (dailyStats.registerStat(now, MetricsStatistics.DailyStatType.MAX_MEMORY_USED, maxMemoryUsedMb)) {
        writeDailyLine("max-memory-used", Integer.toString(maxMemoryUsedMb));
      }

      // The count is written only once no class has been counted since the last save. Example:
      // classes counted at time 100 and an update at 200 write nothing; the next update at 300,
      // with no new classes, writes it.
      if (reloadableClassesTimestamp >= lastAppSizeSavedTimestamp) {
        // nothing to write
      } else if (dailyStats.registerStat(now, MetricsStatistics.DailyStatType.RELOADABLE_CLASSES, reloadableClasses)) {
        writeDailyLine("reloadable-classes", Integer.toString(reloadableClasses));
      }
      lastAppSizeSavedTimestamp = now;
    }
  }

  public void writeHeartbeat() {
    writeLongHistory("--- heartbeat ---");
    redeployCountThisHeartbeatInterval = 0;
  }

  public void writeStartup(boolean isLegacyCore) {
    int maxMemory = (int)(Runtime.getRuntime().maxMemory() / (1024 * 1024));
    // Produces "startup:now:flag:heapMb", which is the layout parseStartupLine reads back.
    writeDailyLine("startup", isLegacyCore ? "0" : "1", Integer.toString(maxMemory));

    // DailyStats gets startupTime rather than the line's write time.
    dailyStats.registerStartup(startupTime, isLegacyCore ? DailyStats.StatsType.LEGACY : DailyStats.StatsType.CURRENT);
    dailyStats.registerStat(startupTime, MetricsStatistics.DailyStatType.MAX_HEAP_SIZE, maxMemory);
  }

  private void writePropertyLine(String plugin, String property) {
    // Writes only when today's value for this plugin is missing or different, so repeated
    // identical events add no lines.
    String oldProperty = (String) dailyStats.getForToday().getProperties().get(plugin);
    if (oldProperty == null || !oldProperty.equals(property)) {
      long now = writeDailyLine("plugininfo", plugin, property);
      dailyStats.registerProperty(now, plugin, property);
    }
  }

  private void writeServerRunningLine(long timeToDeploy) {
    long now = writeDailyLine("running", Long.toString(timeToDeploy));
    dailyStats.registerRunning(now, null, false, timeToDeploy);
  }

  private void writeRunningLine(String pluginName, boolean hasRebelXml, long timeToDeploy) {
    long now = writeDailyLine("running", pluginName, hasRebelXml ? "1" : "0", Long.toString(timeToDeploy));
    dailyStats.registerRunning(now, pluginName, hasRebelXml, timeToDeploy);
  }

  public void writeReloadLine(String[] plugins) {
    long now = writeDailyLine("reload", plugins);
    dailyStats.registerReload(now, plugins);
  }

  private long writeLongHistory(String type, String... data) {
    return writeLine(getStatsFileName(), type, data);
  }

  private long writeDailyLine(String type, String... data) {
    // The file is named after the startup day, so a session running past midnight keeps appending
    // to its startup day's file.
    return writeLine(getDailyUpdateFileFormat().format(startupTime), type, data);
  }

  /**
   * Builds "[type:]now[:data...]", so type "reload" with data {"a","b"} gives "reload:now:a:b". It
   * returns now so callers register the same timestamp they wrote.
   */
  private long writeLine(String updateFile, String type, String... data) {
    long now = System.currentTimeMillis();
    StringBuilder str = new StringBuilder();
    if (type != null) {
      str.append(type).append(":");
    }
    str.append(now);
    for (int i = 0; i < data.length; i++) {
      str.append(":").append(data[i]);
    }
    str.append("\n");
    internalWriteLine(updateFile, str.toString());
    return now;
  }

  /**
   * Opens the file in append mode and closes it for each line. I/O errors are logged, not thrown,
   * so writeLine still returns its timestamp.
   */
  private void internalWriteLine(String updateFile, String text) {
    if (!writingEnabled) {
      return;
    }
    File updateFile1 = new File(baseDir, updateFile);
    try {
      Writer fw = new OutputStreamWriter(new FileOutputStream(updateFile1, true), UTF_8);
      try {
        fw.write(text);
      } finally {
        fw.close();
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }

  private boolean isWithin30Days(long now, long then) {
    // Both windows are strict. The L suffix makes 30*24*60*60 times 1000 a long product; for 365
    // days the result, 31,536,000,000, would overflow int.
    return (now - then) < 30 * 24 * 60 * 60 * 1000L;
  }

  private boolean isWithin365Days(long now, long then) {
    return (now - then) < 365 * 24 * 60 * 60 * 1000L;
  }
}
