package com.talnolio.javarebel;

import java.util.Calendar;

/**
 * The end of the evaluation license last validated here.
 */
final class TrialClock {
  static Calendar getTrialEndCalendar() {
    String end = OfflineStorage.getEvaluationTimestamp();
    return end == null ? null : TimestampUtil.toCalendar(Long.valueOf(end));
  }
}
