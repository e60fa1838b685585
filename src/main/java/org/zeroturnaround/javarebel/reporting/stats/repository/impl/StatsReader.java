/*
 * Loads the whole channel into a heap buffer, then walks it front to back: magic, version, and
 * four tagged sections in fixed order, each filling a StatsHolder field. Any bytes after the days
 * table are kept as a tail. Records shorter than the known field count leave trailing zeros.
 * Longer ones keep their surplus bytes as unknown data. Integers use ByteBuffer's default
 * big-endian order.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import org.zeroturnaround.javarebel.reporting.stats.repository.MalformedStatsFileException;

/**
 * Reads data from file
 */
class StatsReader {

  public StatsHolder read(FileChannel channel) throws IOException {
    // The 512 KiB cap (524,288 bytes) keeps the cast to int below within range.
    if (channel.size() > 512 * 1024) {
      throw new IOException("File too large");
    }
    ByteBuffer buffer = ByteBuffer.allocate((int)channel.size());
    while (channel.read(buffer) > 0);
    // flip sets the limit to the bytes read and rewinds to 0, so parsing starts at the magic.
    buffer.flip();
    try {
      return parse(buffer);
    } catch (BufferUnderflowException e) {
      // Any read past the limit in parse surfaces here and is reported as a malformed file.
      throw new MalformedStatsFileException("Unexpected end of file: " + e.getMessage());
    }
  }
  
  private void expect(boolean condition, String failMessage, ByteBuffer buf) throws IOException {
    if (!condition) throw new MalformedStatsFileException("Parsing error at " + buf.position() + ": " +failMessage);
  }

  private StatsHolder parse(ByteBuffer buf) throws IOException {
    StatsHolder stats = new StatsHolder();
    expect(buf.getInt() == StatsConstants.MAGIC, "Not a statistics file", buf);
    int version = buf.getInt();
    // A version mismatch raises a plain IOException rather than the malformed-file exception.
    if (version != StatsConstants.VERSION) throw new IOException("Unknown stat file version " + version);
    expect(buf.getInt() == StatsConstants.STRING_TABLE_TAG, "STRING_TABLE_TAG expected", buf);
    parseStringTable(stats, buf);

    expect(buf.getInt() == StatsConstants.PROPERTIES_TABLE_TAG, "PROPERTIES_TABLE_TAG expected", buf);
    parsePropertiesTag(stats, buf);

    expect(buf.getInt() == StatsConstants.COMMON_DATA_TAG, "COMMON_DATA_TAG expected", buf);
    parseCommonData(stats, buf);

    expect(buf.getInt() == StatsConstants.DAYS_TABLE_TAG, "DAYS_TABLE_TAG expected", buf);
    parseDaysTable(stats, buf);

    if (buf.limit() > buf.position()) {
      stats.tail = new byte[buf.limit() - buf.position()];
      buf.get(stats.tail);
    }
    
    return stats;
  }

  /**
   * n is the section's byte length. With n = 40, five longs are read and the sixth stays 0. With n
   * = 64, six are read and 16 bytes go to unknownCommonData.
   */
  private void parseCommonData(StatsHolder stats, ByteBuffer buf) {
    int n = buf.getInt();
    stats.commonData = new long[StatsConstants.COMMON_FIELDS_COUNT];
    int fieldsToRead = Math.min(n/8, StatsConstants.COMMON_FIELDS_COUNT);
    
    // The long view starts at the current position but does not move buf, hence the manual
    // advance.
    buf.asLongBuffer().get(stats.commonData, 0, fieldsToRead);
    buf.position(buf.position() + fieldsToRead * 8);
    if (n > fieldsToRead * 8) {
      stats.unknownCommonData = new byte[n - StatsConstants.COMMON_FIELDS_COUNT * 8];
      buf.get(stats.unknownCommonData);
    }
  }

  private void parseDaysTable(StatsHolder stats, ByteBuffer buf) throws IOException {
    stats.dayTable = new HashMap<Integer, DayHolder>();
    int n = buf.getInt();
    for (int i = 0; i < n; ++i) {
      DayHolder day = parseDayEntry(stats, buf);
      if (day != null) {
        // A later entry with the same day id replaces an earlier one.
        stats.dayTable.put(day.id, day);
      }
    }
  }
  
  private DayHolder parseDayEntry(StatsHolder stats, ByteBuffer buf) throws IOException {
    // The length prefix counts the id and propertiesId. 96 bytes leave 88, exactly eleven longs.
    // 120 bytes leave 24 extra bytes for unknownData.
    int remainingBytes = buf.getInt();
    DayHolder holder = new DayHolder(buf.getInt());
    remainingBytes -= 4;
    holder.propertiesId = buf.getInt();
    remainingBytes -= 4;
    // This check reads propertiesTable, so the properties section must be parsed before the days.
    expect(0 <= holder.propertiesId && holder.propertiesId <=stats.propertiesTable.length, "unknown properties table " + holder.propertiesId, buf);
    
    holder.fieldData = new long[StatsConstants.DAILY_FIELDS_COUNT];
    // For a short record, only whole longs are copied, but the position skips all remainingBytes,
    // dropping any odd tail.
    if (remainingBytes/8 < StatsConstants.DAILY_FIELDS_COUNT) {
      buf.asLongBuffer().get(holder.fieldData, 0, remainingBytes/8);
      buf.position(buf.position() + remainingBytes);
    } else {
      buf.asLongBuffer().get(holder.fieldData);
      buf.position(buf.position() + StatsConstants.DAILY_FIELDS_COUNT * 8);
      remainingBytes -= StatsConstants.DAILY_FIELDS_COUNT * 8;
      if (remainingBytes > 0) {
        holder.unknownData = new byte[remainingBytes];
        buf.get(holder.unknownData);
      }
    }
    
    return holder;
  }

  /**
   * Each entry is a pair count followed by the int pairs, stored flat with keys at even indexes
   * and values at odd ones.
   */
  private void parsePropertiesTag(StatsHolder stats, ByteBuffer buf) throws IOException {
    int m = buf.getInt();
    stats.propertiesTable = new int[m][];
    for (int i = 0; i < m; ++i) {
      int n = buf.getInt();
      int[] map = new int[2 * n];
      for (int j = 0; j < n; ++j) {
        map[2 * j] = buf.getInt();
        map[2 * j + 1] = buf.getInt();
      }
      stats.propertiesTable[i] = map;
    }
  }

  /**
   * Each string is an int byte length followed by that many UTF-8 bytes.
   */
  private void parseStringTable(StatsHolder stats, ByteBuffer buf) throws IOException {
    int n = buf.getInt();
    stats.stringTable = new String[n];
    for (int i = 0; i < n; ++i) {
      int len = buf.getInt();
      byte[] chars = new byte[len];
      buf.get(chars);
      stats.stringTable[i] = new String(chars, 0, len, "UTF-8");
    }
  }
}
