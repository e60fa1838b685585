package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.SDKStatisticsCollectorImpl;

/**
 * Gives the statistics collector of this process.
 */
public class StatisticsCollectorFactory {
  private static StatisticsCollector instance;

  public static synchronized StatisticsCollector getInstance() {
    if (instance == null) {
      instance = new SDKStatisticsCollectorImpl();
    }
    return instance;
  }
}
