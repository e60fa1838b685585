package com.talnolio.javarebel;

import java.util.Calendar;

final class TimestampUtil {
  static Calendar toCalendar(Long millis) {
    if (millis == null) {
      return null;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(millis);
    return cal;
  }
}
