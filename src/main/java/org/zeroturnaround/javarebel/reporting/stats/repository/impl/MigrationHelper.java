/*
 * Moves older text statistics files from a base directory into a StatisticsRepository. migrate
 * first reads every daily file whose name parses as a date, then the single reload log, and all
 * updates go to the repository. Files are deleted only after commit succeeds. The list of files to
 * delete is instance state, filled by both readers and emptied once they are deleted. Each line is
 * split on colons, and its first field chooses the handler.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

public class MigrationHelper {
  /**
   * Used only to turn remote sync timestamps into day ids by plain division, so 172,800,000 ms
   * becomes day 2.
   */
  private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L; 
  public static final String HEARTBEAT_LINE = "--- heartbeat ---";
  public static final String STARTUP_LINE = "startup";
  public static final String RUNNING_LINE = "running";
  public static final String RELOAD_LINE = "reload";
  public static final String PROPERTY_LINE = "plugininfo";
  public static final String REMOTE_SYNC_LINE = "remoteSync";
  public static final String RELOADABLE_CLASSES = "reloadable-classes";
  public static final String MAX_MEMORY_USED = "max-memory-used";
  private static final Charset UTF_8 = Charset.forName("UTF-8");
  private static final Logger log = LoggerFactory.getLogger("Core-Stat");
  
  private final StatisticsRepository repository;
  private final File rebelBase;
  /**
   * Files that were opened during this run; they stay on disk unless the commit succeeds.
   */
  private final List<File> toDelete = new ArrayList<File>();
  /**
   * SimpleDateFormat is not synchronized, so each helper keeps its own instance.
   */
  private final SimpleDateFormat dateFormat;

  public MigrationHelper(StatisticsRepository repository, File rebelBase) {
    this.repository = repository;
    this.rebelBase = rebelBase;
    this.dateFormat = getDailyUpdateFileFormat();
  }

  private SimpleDateFormat getDailyUpdateFileFormat() {
    // The quoted parts are literals, so only the digits between the prefix and the suffix are read
    // as year, month and day, in the zone that Time supplies.
    SimpleDateFormat sdf = new SimpleDateFormat("'javarebel_'yyyyMMdd'.stats'", Locale.US); 
    sdf.setTimeZone(Time.timeZone());
    return sdf;
  }
  
  public void migrate() {
    readDailyStatistics(rebelBase);
    readReloads(new File(rebelBase, "javarebel.stats"));
    if(repository.commit()) {
      for (File file : toDelete) {
        if(!file.delete()) {
          log.warn("Failed to delete file {}", file);
        }
      }
      // Clearing the list means a later migrate call does not try to delete these files again.
      toDelete.clear();
    } else {
      log.error("Failed to migrate metrics statistics");
    }
  }

  private void readDailyStatistics(File base) {
    String[] files = base.list();
    // File.list returns null when the path is not a directory or cannot be read.
    if (files == null) {
      return;
    }
    for (String file : files) {
      Date date = parseStatisticFilename(file);
      if(date != null) {
        initDailyStatistics(new File(base, file), StatisticsTime.getDayIdFromUTCTime(date.getTime()));
      }
    }
  }
  
  private Date parseStatisticFilename(String file) {
    // Checking the prefix and suffix first skips unrelated files without going through a
    // ParseException.
    if (file.startsWith("javarebel_") && file.endsWith(".stats")) {
      try {
        return dateFormat.parse(file);
      } catch (ParseException e) {
        return null;
      }
    }
    return null;
  }

  private void initDailyStatistics(File file, long day) {
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8));
      try {
        String line;
        Map<String, String> properties = new HashMap<String, String>();
        while ((line = reader.readLine()) != null) {
          // split drops trailing empty fields, but split[0] always exists, even for an empty line.
          String[] split = line.split(":");
          if (STARTUP_LINE.equals(split[0])) {
            parseStartupLine(split, day);
          } else if (PROPERTY_LINE.equals(split[0])) {
            parsePropertyLine(split, properties);
          } else if (RUNNING_LINE.equals(split[0])) {
            parseRunningLine(split, day);
          } else if (RELOAD_LINE.equals(split[0])) {
            parseReloadLine(split, day);
          } else if (RELOADABLE_CLASSES.equals(split[0])) {
            parseStatLine(DailyFieldId.RELOADABLE_CLASSES_COUNT, split, day);
          } else if (MAX_MEMORY_USED.equals(split[0])) {
            parseStatLine(DailyFieldId.MAX_MEMORY_USED, split, day);
          }
        }
        // Properties are collected across the whole file and stored once, so a later duplicate key
        // replaces an earlier one.
        repository.setDailyProperties(day, properties);
      } finally {
        reader.close();
        // The file is queued in finally, so it is deleted after commit even if a read failed
        // partway.
        toDelete.add(file);
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }

  private void parseReloadLine(String[] split, long day) {
    // Every field after the first two counts as one reload, so a line with four fields adds 2.
    repository.incrementDailyField(day, DailyFieldId.TRACKED_RELOAD_COUNT, split.length - 2L);
  }

  private void readReloads(File file) {
    // The limit is 33,554,432 bytes. A missing file has length 0, reaches FileInputStream and is
    // logged as an IOException.
    if(file.length() > 1024 * 1024 * 32) {
      log.warn("Failed to read statistics from {} - file too large", file);
      return;
    }
    log.info("Read statistics from {}", file);
    // These start as sentinels. If no valid timestamp is read, first stays Long.MAX_VALUE and last
    // stays Long.MIN_VALUE, and they are stored that way.
    long lastSavedRedeploy = Long.MIN_VALUE;
    long lastRemoteSync = Long.MIN_VALUE;
    long firstSavedRedeploy = Long.MAX_VALUE;
    int redeployCountThisHeartbeatInterval = 0;
    long totalRedeployCount = 0;
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8));
      try {
        String line;
        long prevDay = -1;
        int reloads = 0;
        while((line = reader.readLine()) != null) {
          String[] split = line.split(":");
          // Lines with one field are either the heartbeat marker or a reload timestamp. A
          // heartbeat resets the interval counter, so only reloads after the last heartbeat are
          // counted.
          if(split.length == 1) {
            if(HEARTBEAT_LINE.equals(line)) {
              redeployCountThisHeartbeatInterval = 0;  
            } else {
              // This counts every line that is not a heartbeat, including ones whose timestamp
              // fails to parse.
              redeployCountThisHeartbeatInterval++;
              long timestamp = parseReloadTimestamp(line);
              long day = StatisticsTime.getDayIdFromUTCTime(timestamp);
              // Reloads are counted over each run of lines with the same day and flushed when the
              // day changes. Because the flush increments, a day that appears again later is added
              // to its earlier total.
              if(prevDay != day) {
                if(prevDay != -1L) {
                  repository.incrementDailyField(prevDay, DailyFieldId.RELOAD_COUNT, reloads);
                  reloads = 0;                  
                }
                prevDay = day;
              }
              // Only parsed timestamps affect the totals and the first and last bounds.
              if(timestamp != -1L) {
                lastSavedRedeploy = Math.max(lastSavedRedeploy, timestamp);
                firstSavedRedeploy = Math.min(firstSavedRedeploy, timestamp);
                totalRedeployCount++;
                reloads++;
              }
            }
          } else if(split.length == 2 && REMOTE_SYNC_LINE.equals(split[0])) {
            // An unparseable value becomes -1. It is skipped for counting but still enters the
            // max, so lastRemoteSync can end up as -1.
            long timestamp = parseLong(split[1]);
            parseRemoteSyncTimestamp(timestamp);
            lastRemoteSync = Math.max(lastRemoteSync, timestamp);
          }
        }
        // The last run of days has no following day change, so it is flushed here.
        if(prevDay != -1L) {
          repository.incrementDailyField(prevDay, DailyFieldId.RELOAD_COUNT, reloads);
        }
      } finally {
        reader.close();
        toDelete.add(file);
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);      
    }
    // These fields are written even after an IOException, so the initial or sentinel values can be
    // stored.
    repository.setCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, redeployCountThisHeartbeatInterval);
    repository.setCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, totalRedeployCount);
    repository.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, firstSavedRedeploy);
    repository.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, lastSavedRedeploy);
    repository.setCommonField(CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP, lastRemoteSync);
  }

  private void parseRemoteSyncTimestamp(long timestamp) {
    if(timestamp < 0L) {
      return;
    }
    repository.incrementDailyField(timestamp / MILLIS_PER_DAY, DailyFieldId.REMOTE_SYNC_COUNT, 1L);
    repository.incrementCommonField(CommonFieldId.TOTAL_RESYNC_COUNT, 1L);
  }

  private long parseReloadTimestamp(String text) {    
    // Both negative numbers and non-numeric text end up as -1.
    long then = parseLong(text);
    if(then < 0L) {
      return -1L;
    }
    return then;
  }

  private long parseLong(String timestamp) {
    try {
      return Long.parseLong(timestamp);
    } catch (NumberFormatException e) {
      return -1L;
    }
  }

  private void parseStatLine(DailyFieldId fieldId, String[] split, long day) {
    // The stored value only grows: a parse failure gives -1, which never replaces the existing
    // value or the default of 0.
    long count = parseLong(split[2]);
    repository.setDailyField(day, fieldId, Math.max(repository.getDailyField(day, fieldId, 0L), count));
  }

  private void parseStartupLine(String[] split, long day) {
    // A startup line needs at least three fields. A fourth field, if present, is the heap size.
    if (split.length < 3) {
      return;
    }
    repository.incrementDailyField(day, DailyFieldId.STARTUP_COUNT, 1L);
    
    if (split.length > 3) {
      int memory = Integer.parseInt(split[3]);
      // The new value is also passed as the default, so the first heap size of a day is stored as
      // it is.
      repository.setDailyField(day, DailyFieldId.MAX_HEAP_SIZE, Math.max(memory, repository.getDailyField(day, DailyFieldId.MAX_HEAP_SIZE, memory)));
    }
  }

  private void parseRunningLine(String[] split, long day) {
    // The last field is in seconds and is stored in milliseconds. A line with four fields, with 12
    // as the last, counts a deploy and adds 12000. A line with three fields, with 5 as the last,
    // counts a startup and adds 5000.
    long value = parseLong(split[split.length - 1]);
    if (split.length > 3) {
      repository.incrementDailyField(day, DailyFieldId.DEPLOY_COUNT, 1L);
      repository.incrementDailyField(day, DailyFieldId.TOTAL_DEPLOY_TIME, value * 1000L);
    } else {
      repository.incrementDailyField(day, DailyFieldId.TRACKED_STARTUP_COUNT, 1L);
      repository.incrementDailyField(day, DailyFieldId.TOTAL_STARTUP_TIME, value * 1000L);
    }
  }

  private void parsePropertyLine(String[] split, Map<String, String> properties) {    
    // The key is at index 2 and the value at index 3. Any further colon-separated fields are not
    // kept.
    String key = split[2];
    String value = split[3];
    properties.put(key, value);
  }
}
