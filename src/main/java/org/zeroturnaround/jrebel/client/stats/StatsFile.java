package org.zeroturnaround.jrebel.client.stats;

import java.time.Duration;

import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * The user's totals from the JRebel statistics: reloads made and the time they saved (a redeploy each).
 */
public class StatsFile {

  private final MetricsStatistics stats;

  public StatsFile(MetricsStatistics stats) {
    this.stats = stats;
  }

  public int getTotalNumberOfRedeploys() {
    return (int) stats.getTotalRedeployCount(Time.currentTimeMillis() + 1);
  }

  public Duration getTotalSavedTime() {
    return Duration.ofMillis((long) (getTotalNumberOfRedeploys() * stats.getRedeployLengthInSeconds() * 1000));
  }
}
