package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.Map;

/**
 * Package protected structure for reading and writing file data
 */
class StatsHolder {

  String[] stringTable; 
  int[][] propertiesTable;
  Map<Integer, DayHolder> dayTable;
  long[] commonData;
  byte[] unknownCommonData;
  byte[] tail;
  
}
