/*
 * Serializes a `StatsHolder` into one heap `ByteBuffer`, then writes it all to the channel at the
 * channel's current position. Layout in order: magic, version, tagged string table, properties
 * table, common data followed by its unknown bytes, days table, then the tail bytes. Property keys
 * and values are collected into a string table and referenced by 1-based id. The buffer is sized
 * up front from per-section estimates plus 1024 bytes.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Write stats file contents to chanel
 */
class StatsWriter {

  /**
   * Loops because one `write` call may write fewer than the remaining bytes.
   */
  public void write(FileChannel channel, StatsHolder holder) throws IOException, RuntimeException {
    ByteBuffer buf = persist(holder);
    while (buf.hasRemaining()) channel.write(buf);
  }
  
  private ByteBuffer persist(StatsHolder holder) throws IOException {
    ArrayList<DayHolder> dayHolders = new ArrayList<DayHolder>(holder.dayTable.values());
    
    // Estimates 128 bytes per day record.
    int daysSize = 128 * dayHolders.size();
    
    Collections.sort(dayHolders, new Comparator<DayHolder>() {
      public int compare(DayHolder o1, DayHolder o2) {
        return o1.id - o2.id;
      }
    });
    
    int[][] properties = new int[dayHolders.size()][];
    // 8 bytes for the section's tag and count, plus 4 per row for its pair count.
    int propertiesSize = 8 + properties.length * 4;
    
    Map<String, Integer> stringValues = new HashMap<String, Integer>();
    int i = 0;
    for (DayHolder day: dayHolders) {
      day.initProperties(holder);
      // Each property takes two ints, a key id and a value id.
      properties[i] = new int[day.properties.size() * 2];
      propertiesSize += 4 * properties[i].length;
      
      int j = 0;
      for (Map.Entry<String, String> e: day.properties.entrySet()) {
        properties[i][2 * j] = getStringId(e.getKey(), stringValues);
        properties[i][2 * j + 1] = getStringId(e.getValue(), stringValues);
        j++;
      }
      ++i;
    }
    
    // Each string needs a 4-byte length plus at most 3 UTF-8 bytes per Java char.
    int stringsSize = 8;
    String[] strings = new String[stringValues.size()];
    for (Map.Entry<String, Integer> e: stringValues.entrySet()) {
      // Ids start at 1, so id n goes in slot n-1.
      strings[e.getValue() - 1] = e.getKey();
      stringsSize += 4 + 3 * e.getKey().length();
    }

    int unknowDataSize = 0;
    if (holder.unknownCommonData != null) {
      unknowDataSize += holder.unknownCommonData.length;  
    }
    if (holder.tail != null) {
      unknowDataSize += holder.tail.length;
    }
    
    ByteBuffer buf = ByteBuffer.allocate(1024 + propertiesSize + stringsSize + daysSize + unknowDataSize + 8 * holder.commonData.length);

    buf.putInt(StatsConstants.MAGIC);
    buf.putInt(StatsConstants.VERSION);
    buf.putInt(StatsConstants.STRING_TABLE_TAG);
    persistStringTable(buf, strings);
    buf.putInt(StatsConstants.PROPERTIES_TABLE_TAG);
    persistPropertiesTable(buf, properties);
    int unknowDataLength = holder.unknownCommonData == null ? 0 : holder.unknownCommonData.length;
    buf.putInt(StatsConstants.COMMON_DATA_TAG);
    // The length prefix covers both the known longs and the unknown bytes after them.
    buf.putInt(8 * holder.commonData.length + unknowDataLength);
    buf.asLongBuffer().put(holder.commonData);
    // `asLongBuffer` writes through a view without moving `buf`'s position, so it is advanced by
    // hand.
    buf.position(buf.position() + 8 * holder.commonData.length);
    if (holder.unknownCommonData != null) {
      buf.put(holder.unknownCommonData);
    }
    buf.putInt(StatsConstants.DAYS_TABLE_TAG);
    persistDaysTable(buf, dayHolders);
    if (holder.tail != null) {
      buf.put(holder.tail);
    }
    buf.flip();
    
    return buf;
  }

  private void persistDaysTable(ByteBuffer buf, ArrayList<DayHolder> dayHolders) {
    buf.putInt(dayHolders.size());
    for (int i = 0; i < dayHolders.size(); ++i) {
      DayHolder holder = dayHolders.get(i);
      int unknowDataLength = holder.unknownData == null ? 0 : holder.unknownData.length;
      // Record length: 8 for id and row index, plus the fields and any unknown bytes.
      buf.putInt(8 + 8 * holder.fieldData.length + unknowDataLength);
      
      buf.putInt(holder.id);
      // 1-based index into the properties table; rows were built in this same sorted order.
      buf.putInt(i + 1);
      buf.asLongBuffer().put(holder.fieldData);
      buf.position(buf.position() + 8 * holder.fieldData.length);
      if (holder.unknownData != null) {
        buf.put(holder.unknownData);
      }
    }
  }

  private void persistPropertiesTable(ByteBuffer buf, int[][] properties) {
    buf.putInt(properties.length);
    for (int[] p: properties) {
      buf.putInt(p.length / 2);
      buf.asIntBuffer().put(p);
      buf.position(buf.position() + 4 * p.length);
    }
  }

  private void persistStringTable(ByteBuffer buf, String[] strings) throws IOException {
    buf.putInt(strings.length);
    for (int i = 0; i < strings.length; ++i) {
      byte[] stringBytes = strings[i].getBytes("UTF-8");
      buf.putInt(stringBytes.length);
      buf.put(stringBytes);
    }
  }

  /**
   * A first-seen string gets size+1, so ids stay dense from 1 to n.
   */
  private int getStringId(String str, Map<String, Integer> visited) {
    Integer id = visited.get(str);
    if (id == null) {
      id = visited.size() + 1;
      visited.put(str, id);
    }
    return id;
  }
}
