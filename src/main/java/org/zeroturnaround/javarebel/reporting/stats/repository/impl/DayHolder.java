/*
 * Holds one day's stats: an id in days since epoch, eleven long field slots, and string properties
 * resolved lazily from a StatsHolder's shared tables.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class DayHolder {
  int id;
  int propertiesId;
  Map<String, String> properties;
  long[] fieldData;
  byte[] unknownData;
  
  public DayHolder(int daysSinceEpoch) {
    this.id = daysSinceEpoch;
    fieldData = new long[11];
  }

  void initProperties(StatsHolder stats) {
    if(properties == null) {
      // propertiesId is 1-based into stats.propertiesTable; 0 means no properties and yields an
      // immutable empty map.
      if(propertiesId == 0) {
        properties = Collections.emptyMap();
      } else {
        properties = createPropertiesMap(stats.propertiesTable[propertiesId - 1], stats.stringTable);
      }
    }
  }
    
  private Map<String, String> createPropertiesMap(int[] properties, String[] strings) {
    // Entries alternate key and value string ids, each 1-based into the string table, so a pair
    // [3,5] maps strings[2] to strings[4].
    int n = properties.length / 2;
    Map<String, String> result = new HashMap<String, String>();
    for (int i = 0; i < n; i++) {
      String key = strings[properties[2 * i] - 1];
      String value = strings[properties[2 * i + 1] - 1];
      result.put(key, value);
    }
    return result;
  }
}
