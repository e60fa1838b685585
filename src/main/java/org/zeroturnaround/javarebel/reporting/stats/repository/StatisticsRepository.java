/*
 * Declares access to statistics kept in two scopes: repository-wide fields keyed by CommonFieldId,
 * and per-day fields and string properties keyed by a day number and DailyFieldId.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository;

import java.util.Map;

public interface StatisticsRepository {
  /**
   * Sentinel -1 for a field that has no stored value.
   */
  final int VALUE_MISSING = -1;
  
  long getCommonField(CommonFieldId value);
  
  void setCommonField(CommonFieldId value, long newValue);
  
  void incrementCommonField(CommonFieldId value, long increment);
  
  long getDailyField(long day, DailyFieldId value);
  
  long getDailyField(long day, DailyFieldId value, long defaultValue);
  
  void setDailyField(long day, DailyFieldId value, long newValue);
  
  void incrementDailyField(long day, DailyFieldId value, long increment);
  
  boolean isDailyInfoExists(long day);
  
  Map<String, String> getDailyProperties(long day);
  void setDailyProperties(long day, Map<String, String> properties);
  
  boolean commit();
  
  long getLoadTimeInMillis();
}
