/*
 * Immutable triple of year, 1-based month and day. It is built from a Calendar, a Date, epoch
 * millis or ISO text, always through Time.calendar(). It converts back to a Calendar, millis or a
 * Date the same way. Equality, hashing and ordering use only the three fields, and the string form
 * is zero-padded yyyy-MM-dd.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Simple year-month-day date value.
 * This implementation does not implement the full spec of java.time.LocalDate.
 */
public class LocalDate implements Serializable, Comparable<LocalDate> {

  private static final String ISO_FORMAT = "yyyy-MM-dd";

  private static final long serialVersionUID = 1L;

  private final int year;
  private final int month;
  private final int day;

  /**
   * No range check is made. For example, of(2020, 2, 30) keeps day 30, and toString prints
   * 2020-02-30.
   */
  private LocalDate(int year, int month, int day) {
    this.year = year;
    this.month = month;
    this.day = day;
  }

  public static LocalDate now() {
    return from(Time.calendar());
  }

  public static LocalDate of(int year, int month, int day) {
    return new LocalDate(year, month, day);
  }

  public static LocalDate from(Date date) {
    Calendar cal = Time.calendar();
    cal.setTime(date);
    return from(cal);
  }

  public static LocalDate from(long utcMillis) {
    Calendar cal = Time.calendar();
    cal.setTimeInMillis(utcMillis);
    return from(cal);
  }

  public static LocalDate from(Calendar cal) {
    // Calendar.MONTH is 0-based, so one is added to store January as 1.
    return new LocalDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
  }

  /**
   * Read from ISO date format, i.e. 2008-10-14
   */
  public static LocalDate parse(String s) throws ParseException {
    // Creates a fresh formatter on each call, because SimpleDateFormat instances are not
    // thread-safe.
    SimpleDateFormat df = new SimpleDateFormat(ISO_FORMAT, Locale.US);
    df.setTimeZone(Time.timeZone());
    return from(df.parse(s));
  }

  public LocalDate plusDays(int r) {
    int newDay = day + r;
    // Days 1 through 27 exist in every month, so a sum in that range stays in the same month and
    // needs no Calendar. Any other sum goes through Calendar, which rolls the month and year. For
    // example, 2020-01-10 plus 5 gives 2020-01-15 directly, while 2020-01-30 plus 5 gives
    // 2020-02-04 through Calendar.
    if (newDay < 1 || newDay >= 28) {
      Calendar c = toCalendar();
      c.add(Calendar.DAY_OF_MONTH, r);
      return from(c);
    }
    return new LocalDate(year, month, newDay);
  }

  public Calendar toCalendar() {
    Calendar calendar = Time.calendar();
    // clear() resets every field, including the time of day. This makes toMillis and toDate point
    // at the start of the day instead of carrying the current clock time.
    calendar.clear();
    // Converts the stored 1-based month back to the 0-based value that Calendar expects.
    calendar.set(year, month - 1, day);
    return calendar;
  }

  public long toMillis() {
    return toCalendar().getTimeInMillis();
  }

  public Date toDate() {
    return toCalendar().getTime();
  }

  /**
   * @return the ISO date formatted string
   */
  public String asIsoString() {
    return toString();
  }

  @Override
  public int compareTo(LocalDate o) {
    // Orders by year, then month, then day. For four-digit years this matches the order of the ISO
    // strings.
    int y = compare(year, o.year);
    if (y != 0) {
      return y;
    }
    int m = compare(month, o.month);
    if (m != 0) {
      return m;
    }
    return compare(day, o.day);
  }

  private static int compare(int x, int y) {
    return (x < y) ? -1 : ((x == y) ? 0 : 1);
  }

  @Override
  public String toString() {
    // Pads each field with zeros, so of(2008, 1, 4) prints "2008-01-04".
    return String.format("%04d-%02d-%02d", year, month, day);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LocalDate other = (LocalDate) o;
    return year == other.year && month == other.month && day == other.day;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal dates always share a hash.
    return (year * 31 + month) * 31 + day;
  }

  public boolean after(LocalDate date) {
    return compareTo(date) > 0;
  }

  public boolean before(LocalDate date) {
    return compareTo(date) < 0;
  }
}
