package org.zeroturnaround.javarebel.reporting;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsRepositoryImpl;

/** Reloads recorded day by day in stats.bin, and the figures the messages take from them. */
public class RepositoryMetricsStatisticsTest {

  private static final long DAY = 24 * 3600 * 1000L;
  /**
   * Noon UTC on 10 March 2020. With the UTC time zone set in at(), days start at midnight UTC.
   */
  private static final long NOON_2020_03_10 = 1583841600000L; // UTC

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private long now;

  @After
  public void resetTime() {
    Time.setProvider(new Time.DefaultTimeProvider());
  }

  /**
   * Fixes the clock at millis, in UTC, for every reader of Time until resetTime restores the
   * default provider.
   */
  private void at(long millis) {
    now = millis;
    Time.setProvider(new Time.TimeProvider() {
      public long millis() {
        return now;
      }

      public TimeZone timeZone() {
        return TimeZone.getTimeZone("UTC");
      }
    });
  }

  private MetricsStatistics open() {
    File dir = tmp.getRoot();
    return new RepositoryMetricsStatistics(dir, new StatisticsRepositoryImpl(new File(dir, "stats.bin")));
  }

  @Test
  public void reloadsAreCountedPerDayAndBeforeAGivenTimeAcrossReopenings() {
    // Reloads fall at -40 days, at -1 day, and twice today, which is 4 in all. Each open() reads
    // and writes the same stats.bin.
    at(NOON_2020_03_10 - 40 * DAY);
    open().writeReload(new String[0]);
    at(NOON_2020_03_10 - DAY);
    open().writeReload(new String[0]);
    at(NOON_2020_03_10);
    MetricsStatistics stats = open();
    stats.writeReload(new String[0]);
    stats.writeReload(new String[0]);

    MetricsStatistics reopened = open();
    // Midnight UTC at the start of 10 March, that is noon minus 12 hours.
    long startOfToday = NOON_2020_03_10 - DAY / 2;
    // The bound is now + 1 so that the two reloads stamped exactly at now count as before it.
    assertEquals(4, reopened.getTotalRedeployCount(now + 1));
    assertEquals(2, reopened.getTotalRedeployCount(startOfToday));
    // The reload from 40 days back is outside 30 days but inside 365.
    assertEquals(3, reopened.getRedeployCountLast30Days());
    assertEquals(4, reopened.getRedeployCountLast365Days());
    assertEquals(NOON_2020_03_10 - 40 * DAY, reopened.getFirstSavedRedeploy());
    // 40 days have passed since the first saved reload.
    assertEquals(40, reopened.getHistoryLengthInDays());

    // 8 to 11 March returns three days, 8, 9 and 10, so the end date is not included.
    List<MetricsStatistics.Daily> days = reopened.getDailyStatistics(LocalDate.of(2020, 3, 8), LocalDate.of(2020, 3, 11));
    assertEquals(3, days.size());
    assertEquals(LocalDate.of(2020, 3, 9), days.get(1).getDate());
    assertEquals(1, days.get(1).getStat(MetricsStatistics.DailyStatType.RELOAD));
    assertEquals(2, days.get(2).getStat(MetricsStatistics.DailyStatType.RELOAD));
    // With true, 2 of the 3 days come back, and 8 March is the only one without reloads.
    assertEquals(2, reopened.getDailyStatistics(LocalDate.of(2020, 3, 8), LocalDate.of(2020, 3, 11), true).size());
  }
}
