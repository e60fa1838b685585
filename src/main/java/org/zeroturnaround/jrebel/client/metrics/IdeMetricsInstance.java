package org.zeroturnaround.jrebel.client.metrics;

import org.zeroturnaround.javarebel.reporting.Metrics;

/**
 * The IDE's {@link Metrics}, made by {@link IdeMetrics#init()} (on first use at the latest).
 */
public class IdeMetricsInstance {

  private static volatile Metrics instance;

  public static Metrics getInstance() {
    if (instance == null) {
      IdeMetrics.init();
    }
    return instance;
  }

  static void setInstance(Metrics metrics) {
    instance = metrics;
  }

  static boolean isSet() {
    return instance != null;
  }
}
