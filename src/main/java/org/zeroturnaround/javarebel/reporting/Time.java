/*
 * Routes every clock and time-zone read through one TimeProvider held in a volatile static field,
 * so a provider passed to setProvider changes what all accessors return, seen across threads. The
 * default provider uses the system clock and the JVM's default zone.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Time {

  public static class DefaultTimeProvider implements TimeProvider {

    @Override
    public long millis() {
      return System.currentTimeMillis();
    }

    @Override
    public TimeZone timeZone() {
      return TimeZone.getDefault();
    }
  }

  private static volatile TimeProvider provider = new DefaultTimeProvider();

  public static long currentTimeMillis() {
    return provider.millis();
  }

  public static Calendar calendar() {
    // Locale.US fixes locale-dependent calendar rules, such as the first day of the week, whatever
    // the JVM's default locale is.
    Calendar cal = Calendar.getInstance(provider.timeZone(), Locale.US);
    cal.setTimeInMillis(provider.millis());
    return cal;
  }

  public static Date date() {
    return new Date(provider.millis());
  }

  public static LocalDate localDate() {
    return LocalDate.from(calendar());
  }

  public static TimeZone timeZone() {
    return provider.timeZone();
  }

  public static void setProvider(TimeProvider provider) {
    // Rejecting null means the accessors never have to check the provider before calling it.
    if (provider == null) {
      throw new IllegalArgumentException();
    }
    Time.provider = provider;
  }

  public static TimeProvider getProvider() {
    return provider;
  }

  public interface TimeProvider {

    long millis();

    TimeZone timeZone();
  }
}
