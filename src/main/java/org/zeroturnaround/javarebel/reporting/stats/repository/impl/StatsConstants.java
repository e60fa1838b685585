/*
 * Holds the format constants of the statistics file: the leading magic and version, section tags,
 * and known field counts per record.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

interface StatsConstants {

  static final int MAGIC = 0x8EE5E8DC;

  static final int VERSION = 1;
  
  static final int STRING_TABLE_TAG = 0x1001; 
  static final int PROPERTIES_TABLE_TAG = 0x1002;
  static final int COMMON_DATA_TAG = 0x1003;
  static final int DAYS_TABLE_TAG = 0x1004;

  static final int COMMON_FIELDS_COUNT = 6;
  static final int DAILY_FIELDS_COUNT = 11;
}
