package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;

public class MixPanelMetricsUtil {

  /**
   * The host to use for one of the vendor's hosts: the setting {@code rebel.staging.<host>} when given (a staging
   * or test server), else the host itself.
   */
  public static String translateToStagingHost(String host) {
    return RebelConf.getString("rebel.staging." + host, host);
  }

  /** True while the statistics hold no reload at all. */
  public static boolean doesNotHaveAnyReloads() {
    return MetricsStatisticsProvider.getInstance().getTotalRedeployCount(Time.currentTimeMillis() + 1) == 0;
  }
}
