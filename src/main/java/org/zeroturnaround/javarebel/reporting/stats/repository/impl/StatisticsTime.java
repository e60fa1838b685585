/*
 * Converts between epoch milliseconds and day ids counted from the epoch, shifting each instant by
 * the offset of Time.timeZone() before dividing into whole days.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import org.zeroturnaround.javarebel.reporting.Time;

public class StatisticsTime {

  private static final long MILLIS_PER_DAY = 24 * 3600 * 1000L;
  
  public static long getCurrentDayId() {
    long now = Time.currentTimeMillis();
    return (now + Time.timeZone().getOffset(now))/MILLIS_PER_DAY;
  }

  public static long getDayIdFromUTCTime(long time) {
    return (time + Time.timeZone().getOffset(time))/MILLIS_PER_DAY;
  }

  public static long getUTCTimeFromDayId(long dayId) {
    long time = MILLIS_PER_DAY * dayId;
    // The added 1000 ms puts the result one second past local midnight; at zero offset, day 1
    // gives 86,401,000.
    return time - Time.timeZone().getOffset(time) + 1000;
  }
}
