/*
 * Hands out one shared MetricsStatistics and its backing repository, both created lazily and
 * rebuilt when the repository reports unloaded changes. Building statistics fetches the repository
 * first, so both always share the same store. A new repository reads stats.bin in the preferred
 * metadata directory, and it may first import data from a legacy javarebel.stats file there.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.MigrationHelper;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsRepositoryImpl;

public class MetricsStatisticsProvider {

  private static final Logger log = LoggerFactory.getLogger(MetricsStatisticsProvider.class);

  private static MetricsStatistics statistics;
  private static StatisticsRepositoryImpl statisticsRepository;

  /**
   * Both getters lock the same class monitor, so the nested call from createMetricsStatistics to
   * getStatisticsRepository re-enters it and does not deadlock.
   */
  public static synchronized MetricsStatistics getInstance() {
    if (statistics == null || notUp2Date(statisticsRepository)) {
      statistics = createMetricsStatistics();
    }
    return statistics;
  }

  public static synchronized StatisticsRepository getStatisticsRepository() {
    if (statisticsRepository == null || notUp2Date(statisticsRepository)) {
      statisticsRepository = createRepo();
    }
    return statisticsRepository;
  }

  /**
   * A null repository counts as up to date, so only an existing repository with unloaded changes
   * forces a rebuild, while the callers' own null checks handle first creation.
   */
  private static boolean notUp2Date(StatisticsRepositoryImpl repo) {
    return repo != null && repo.hasUnLoadedChanges();
  }

  private static MetricsStatistics createMetricsStatistics() {
    try {
      File metadata = RebelFileLayout.getPreferredMetaDataDir();
      StatisticsRepository repo = getStatisticsRepository();
      return new RepositoryMetricsStatistics(metadata, repo);
    } catch (Exception e) {
      log.warn("Metrics creation failed", e);
    }
    return new NopMetricsStatistics();
  }

  private static StatisticsRepositoryImpl createRepo() {
    // Migration runs after construction so the helper writes into the repository that is about to
    // be returned.
    StatisticsRepositoryImpl repo = new StatisticsRepositoryImpl(getStatsFile());
    migrateStats(repo);
    return repo;
  }

  private static void migrateStats(StatisticsRepository repo) {
    File statisticsFile = getStatsFile();
    // If stats.bin already exists, migration is skipped, so legacy data is imported at most until
    // the new file appears.
    if (statisticsFile.exists()) {
      return;
    }

    File metadata = RebelFileLayout.getPreferredMetaDataDir();

    final File oldStatistics = new File(metadata, "javarebel.stats");
    if (!oldStatistics.exists()) {
      return;
    }

    final MigrationHelper migrationHelper = new MigrationHelper(repo, metadata);
    migrationHelper.migrate();
  }

  private static File getStatsFile() {
    return new File(RebelFileLayout.getPreferredMetaDataDir(), "stats.bin");
  }

}
