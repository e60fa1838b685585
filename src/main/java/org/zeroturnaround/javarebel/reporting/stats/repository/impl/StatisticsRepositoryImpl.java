/*
 * Keeps usage statistics from one file as a loaded snapshot (`stats`) plus a buffer of local edits
 * (`changedStats`). Reads check the edits first and fall back to the snapshot. Writes copy a day's
 * snapshot entry into the buffer before changing it. Loading and `commit` both take an exclusive
 * `FileChannel` lock. `commit` rereads the file, merges the local edits into whatever other
 * writers stored, and rewrites the file in place. Public accessors synchronize on the instance,
 * and day tables are keyed by the day count cast to `int`.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.MalformedStatsFileException;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

public class StatisticsRepositoryImpl implements StatisticsRepository {
  
  private static final Logger log = LoggerFactory.getLogger("Core-Stat");
  
  /**
   * Used only at load. `commit` passes 0, so it gives up after one 50 ms retry.
   */
  private static final long LOCK_TIMEOUT_MS = 1000;
  
  /**
   * File content as of the last load or commit; `merge` uses it as the base for computing local
   * deltas.
   */
  private StatsHolder stats;
  private File file;
  /**
   * Local edits since the last commit. Its `commonData` starts as a copy of the snapshot's, so
   * common fields are read and written only here. Day entries appear only for days touched through
   * `getDayHolderForWrite`.
   */
  private StatsHolder changedStats;
  private long loadTime;
  /**
   * File modification time after our own load or commit, compared in `hasUnLoadedChanges`.
   */
  private long fileModifiedTime;

  public StatisticsRepositoryImpl(File file) {
    this.file = file;
    if (file.exists()) {
      stats = parse(file);
      fileModifiedTime = file.lastModified();
    } else {
      stats = initEmptyStats();
      // With no file yet, the current time is recorded, so a file created later with a newer
      // timestamp counts as unloaded changes.
      fileModifiedTime = Time.currentTimeMillis();
    }
    changedStats = initEmptyStats();
    // Seeding the copy makes `getCommonField` return loaded values and gives `merge` a zero delta
    // for untouched counters.
    System.arraycopy(stats.commonData, 0, changedStats.commonData, 0, changedStats.commonData.length);
  }
  
  private StatsHolder initEmptyStats() {
    StatsHolder holder = new StatsHolder();
    holder.commonData = new long[StatsConstants.COMMON_FIELDS_COUNT];
    holder.stringTable = new String[0];
    holder.propertiesTable = new int[0][];
    holder.dayTable = new HashMap<Integer, DayHolder>();
    return holder;
  }

  /**
   * Opens the file "rw" because `tryLock()` takes an exclusive lock, which needs a writable
   * channel; closing the file in `finally` releases it. A malformed file is logged and replaced by
   * empty statistics. Other IO errors become `RuntimeException`, and `loadTime` is recorded even
   * on failure.
   */
  private StatsHolder parse(File file) {
    long startNanos = System.nanoTime();
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(file, "rw");
      FileChannel channel = raf.getChannel();
      blockingLock(channel, LOCK_TIMEOUT_MS);
      return new StatsReader().read(channel);
    } catch (MalformedStatsFileException e) {
      log.error("Failed to parse file " + file + ". Initializing empty statistics.", e);
      return initEmptyStats();
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      close(raf);
      loadTime = (System.nanoTime() - startNanos)/1000000;
      log.info("Statistics initialized in {} ms", loadTime);
    }
  }

  /**
   * Polls `tryLock` every 50 ms and throws `StatsFileLockedException` once more than `timeout` ms
   * have passed. After an interrupt the flag is restored and polling continues until the lock or
   * the timeout.
   */
  private void blockingLock(FileChannel channel, long timeout) throws IOException {
    long start = Time.currentTimeMillis();
    while (channel.tryLock() == null) {
      if (Time.currentTimeMillis() - start > timeout) throw new StatsFileLockedException("Unable to lock file");
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        log.info("Waiting on lock for stats file interrupted");
        Thread.currentThread().interrupt();
      }
    }
  }

  public synchronized long getCommonField(CommonFieldId fieldId) {
    return changedStats.commonData[fieldId.index];
  }
  
  public synchronized void setCommonField(CommonFieldId fieldId, long value) {
    changedStats.commonData[fieldId.index] = value;
  }
  
  public synchronized void incrementCommonField(CommonFieldId fieldId, long value) {
    setCommonField(fieldId, getCommonField(fieldId) + value);
  }
  
  public synchronized long getDailyField(long daysSinceEpoch, DailyFieldId fieldId) {
    // -1 lets callers tell a day with no data from a stored zero.
    return getDailyField(daysSinceEpoch, fieldId, -1L);
  }

  public synchronized long getDailyField(long daysSinceEpoch, DailyFieldId fieldId, long defaultValue) {
    DayHolder dayHolder = getDayHolderForRead(daysSinceEpoch);
    if (dayHolder == null) return defaultValue;
    return dayHolder.fieldData[fieldId.index];
  }
  
  public synchronized void setDailyField(long daysSinceEpoch, DailyFieldId fieldId, long value) {
    DayHolder dayHolder = getDayHolderForWrite(daysSinceEpoch);
    dayHolder.fieldData[fieldId.index] = value;
  }
  
  /**
   * Reading with default 0 makes a missing day count from zero. `setDailyField` then copies the
   * snapshot's day, e.g. a stored 5 incremented by 2 becomes 7 in the edit buffer.
   */
  public synchronized void incrementDailyField(long daysSinceEpoch, DailyFieldId fieldId, long value) {
    setDailyField(daysSinceEpoch, fieldId, getDailyField(daysSinceEpoch, fieldId, 0) + value);
  }
  
  /**
   * Goes through the write path, so even a read creates an edit-buffer entry; the returned map is
   * the live one, and changes to it are committed.
   */
  public synchronized Map<String, String> getDailyProperties(long daysSinceEpoch) {
    DayHolder dayHolder = getDayHolderForWrite(daysSinceEpoch);
    dayHolder.initProperties(stats);
    return dayHolder.properties;
  }

  public synchronized void setDailyProperties(long daysSinceEpoch, Map<String, String> properties) {
    DayHolder dayHolder = getDayHolderForWrite(daysSinceEpoch);
    dayHolder.properties = properties;
  }

  public synchronized boolean isDailyInfoExists(long dayId) {
    return getDayHolderForRead(dayId) != null;
  }


  /**
   * The edit buffer wins, so uncommitted edits are visible to readers.
   */
  private DayHolder getDayHolderForRead(long daysSinceEpoch) {
    DayHolder res = changedStats.dayTable.get((int)daysSinceEpoch);
    if (res == null) res = stats.dayTable.get((int)daysSinceEpoch);
    return res;
  }

  /**
   * Copy-on-write: field values are copied, but the properties map is the same object as the
   * snapshot day's.
   */
  private DayHolder getDayHolderForWrite(long daysSinceEpoch) {
    DayHolder dayHolder = changedStats.dayTable.get((int)daysSinceEpoch);
    if (dayHolder == null) {
      dayHolder = new DayHolder((int)daysSinceEpoch);
      DayHolder original = stats.dayTable.get((int)daysSinceEpoch);
      if (original != null) {
        System.arraycopy(original.fieldData, 0, dayHolder.fieldData, 0, dayHolder.fieldData.length);
        original.initProperties(stats);
        dayHolder.properties = original.properties;
      }
      changedStats.dayTable.put(dayHolder.id, dayHolder);
    }
    return dayHolder;
  }
  
  @SuppressWarnings("resource")
  public synchronized boolean commit() {
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(file, "rw");
      FileChannel channel = raf.getChannel();
      blockingLock(channel, 0);
      
      try {
        // `newStats` holds what other processes may have written since our last load; `merge` adds
        // our edits into it.
        StatsHolder newStats = new StatsReader().read(channel);
        merge(stats, changedStats, newStats);
        stats = newStats;
      } catch (MalformedStatsFileException e) {
        // An unreadable file is overwritten with the snapshot plus our edits, without merging.
        for (DayHolder holder: changedStats.dayTable.values()) {
          stats.dayTable.put(holder.id, holder);
        }
        stats.commonData = changedStats.commonData;
      }
      changedStats = initEmptyStats();
      System.arraycopy(stats.commonData, 0, changedStats.commonData, 0, changedStats.commonData.length);
      
      // Rewriting from offset 0 and truncating at the end drops leftover bytes when the new
      // content is shorter than the old.
      channel.position(0);
      new StatsWriter().write(channel, stats);
      channel.truncate(channel.position());
      channel.force(false);
      // Recording the time of our own write keeps it from being reported by `hasUnLoadedChanges`.
      fileModifiedTime = file.lastModified();
      return true;
    } catch (StatsFileLockedException e) {
      log.warn("Failed to commit statistics, file locked by another process");
      return false;
    } catch (Exception e) {
      log.error("failed to persist statistics", e);
      return false;
    } finally {
      close(raf);
    }
  }

  public long getLoadTimeInMillis() {
    return loadTime;
  }
  
  /**
   * True once another writer has touched the file after our last load or commit.
   */
  public synchronized boolean hasUnLoadedChanges() {
    return file.lastModified() > fileModifiedTime;
  }

  
  private void close(RandomAccessFile raf) {
    try {
      if (raf != null) raf.close();
    } catch (IOException e) {
      log.error("Failed to close " + raf, e);
    }
  }

  /**
   * Three-way merge written into `other`: `base` is the last snapshot, `local` the edits, and
   * `other` the current file. Counters add local deltas, while the latest timestamps and peaks
   * take the maximum; the first-redeploy time takes the minimum, with zero treated as unset.
   * Common fields not listed keep the file's value.
   */
  private void merge(StatsHolder base, StatsHolder local, StatsHolder other) {
    mergeMaximum(base.commonData, local.commonData, other.commonData, CommonFieldId.LAST_REDEPLOY_TIMESTAMP.index);
    mergeMaximum(base.commonData, local.commonData, other.commonData, CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP.index);
    mergeMinimum(base.commonData, local.commonData, other.commonData, CommonFieldId.FIRST_REDEPLOY_TIMESTAMP.index);
    mergeMaximum(base.commonData, local.commonData, other.commonData, CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT.index);
    
    mergeCounter(base.commonData, local.commonData, other.commonData, CommonFieldId.TOTAL_RELOAD_COUNT.index);
    mergeCounter(base.commonData, local.commonData, other.commonData, CommonFieldId.TOTAL_RESYNC_COUNT.index);
    
    for (DayHolder localDay: local.dayTable.values()) {
      DayHolder otherDay = other.dayTable.get(localDay.id);
      // A day only we have is taken whole.
      if (otherDay == null) {
        other.dayTable.put(localDay.id, localDay);
        continue;
      }
      DayHolder baseDay = base.dayTable.get(localDay.id);

      long[] localFieldData = localDay.fieldData;
      long[] otherFieldData = otherDay.fieldData;

      long[] baseFieldData;
      // A day missing from the snapshot is new locally, so a zero base makes the whole local value
      // the delta.
      if (baseDay != null) baseFieldData = baseDay.fieldData;
      else baseFieldData = new long[localFieldData.length];
      
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.STARTUP_COUNT.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.RELOAD_COUNT.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.REMOTE_SYNC_COUNT.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.TRACKED_RELOAD_COUNT.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.DEPLOY_COUNT.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.TOTAL_DEPLOY_TIME.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.RELOADABLE_CLASSES_COUNT.index);
      
      mergeMaximum(baseFieldData, localFieldData, otherFieldData, DailyFieldId.MAX_HEAP_SIZE.index);
      mergeMaximum(baseFieldData, localFieldData, otherFieldData, DailyFieldId.MAX_MEMORY_USED.index);

      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.TOTAL_STARTUP_TIME.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.TRACKED_STARTUP_COUNT.index);
      
      otherDay.initProperties(other);
      // The put calls below modify a fresh copy, not the map as read; local properties win on
      // equal keys.
      otherDay.properties = new HashMap<String, String>(otherDay.properties);
      localDay.initProperties(local);
      for (Map.Entry<String, String> e: localDay.properties.entrySet()) {
        otherDay.properties.put(e.getKey(), e.getValue());
      }
    }
  }

  /**
   * Adds only our change since the base, e.g. base 10, local 13, file 15 gives 18.
   */
  private void mergeCounter(long[] base, long[] local, long[] other, int offset) {
    other[offset] = other[offset] + (local[offset] - base[offset]);
  }

  /**
   * `base` is ignored because a maximum needs no delta.
   */
  private void mergeMaximum(long[] base, long[] local, long[] other, int offset) {
    other[offset] = Math.max(other[offset], local[offset]);
  }

  /**
   * Zero means unset: local 0 keeps the file value; file 0 with local 500 gives 500; otherwise the
   * smaller value wins.
   */
  private void mergeMinimum(long[] base, long[] local, long[] other, int offset) {
    long localValue = local[offset];
    long otherValue = other[offset];
    
    if (localValue == 0) return;
    
    if (otherValue == 0)  other[offset] = localValue;
    else other[offset] = Math.min(otherValue, localValue);
  }

  /**
   * Common values come from the edit buffer, but days are listed only from the snapshot's keys.
   * `getDailyProperties` adds an edit entry for each listed day as a side effect.
   */
  public synchronized String toHumanReadableString() {
    StringBuilder sb = new StringBuilder();
    sb.append(file.getAbsolutePath()).append(" (size: ").append(file.length()).append(" bytes) : {\n");
    for (CommonFieldId commonFieldId: CommonFieldId.values()) {
      sb.append("  ").append(commonFieldId.toString()).append(" : ").append(getCommonField(commonFieldId)).append(",\n");
    }
    sb.append("  DAYS: [\n");
    List<Integer> dayIds = new ArrayList<Integer>(stats.dayTable.keySet());
    Collections.sort(dayIds);
    for (Integer id: dayIds) {
      sb.append("    {\n")
          .append("      ID : ").append(id).append(",\n");
      for (DailyFieldId dayFieldId: DailyFieldId.values()) {
        sb.append("      ").append(dayFieldId.toString()).append(" : ").append(getDailyField(id, dayFieldId, 0)).append(",\n");
      }
      sb.append("      PROPERTIES : {\n");
      for (Map.Entry<String, String> property: getDailyProperties(id).entrySet()) {
        sb.append("        ").append(property.getKey()).append(" : ").append(property.getValue()).append(",\n");
      }
      sb.append("      }\n");
      sb.append("    },\n");
    }
    sb.append("  }\n");
    sb.append("}");
    return sb.toString();
  }
  
  @Override
  public String toString() {
    return toHumanReadableString();
  }
}
