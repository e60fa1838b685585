/*
 * Lazily builds one shared MetricsStatistics backed by stats.bin in the user home directory. The
 * first getInstance call creates the repository and the clock. When stats.bin is absent, it
 * migrates the legacy javarebel.stats file into the repository, then wraps everything in a
 * RepositoryMetricsStatistics.
 */
package org.zeroturnaround.jrebel.client.metrics;

import java.io.File;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.NopMetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.MigrationHelper;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsRepositoryImpl;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsTimeImpl;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class MetricsStatisticsProvider {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(MetricsStatisticsProvider.class);
  private static final String STATISTICS_FILENAME = "stats.bin";
  /**
   * Legacy statistics filename, migrated when the current statistics file does not exist yet.
   */
  private static final String OLD_STATISTICS = "javarebel.stats";

  /**
   * Cached result; a failed creation stores the no-op instance here too, so creation is not
   * retried after a failure.
   */
  private static MetricsStatistics statistics;

  /**
   * Synchronized so that concurrent first calls build only one instance.
   */
  public static synchronized MetricsStatistics getInstance() {
    if (statistics == null) {
      statistics = createMetricsStatistics();
    }
    return statistics;
  }

  private static MetricsStatistics createMetricsStatistics() {
    File userHomeDir = JRebelCommon.getUserHomeDir();
    File statisticsFile = new File( userHomeDir, STATISTICS_FILENAME);
    try {
      StatisticsRepository repo = new StatisticsRepositoryImpl(statisticsFile);
      StatisticsTime time = new StatisticsTimeImpl();

      // Migration is considered only while stats.bin does not exist, and only when the legacy file
      // is present.
      if(!statisticsFile.exists()) {
        File oldStatistics = new File(userHomeDir, OLD_STATISTICS);
        if(oldStatistics.exists()) {
          MigrationHelper migrationHelper = new MigrationHelper(repo, userHomeDir, time);
          migrationHelper.migrate();
        }
      }
      return new RepositoryMetricsStatistics(userHomeDir, repo, time);
    } catch (Exception e) {
      log.error(e);
      return new NopMetricsStatistics();
    }
  }
}
