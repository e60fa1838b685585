/*
 * Sends IDE usage statistics from a background single-thread scheduler. init() creates the one
 * shared instance and starts it. The task first runs after a delay of 1 and then waits 60 units
 * between runs, in minutes, or in seconds when rebel.ide.test.fast_stats is set. Each run checks
 * the usage-reporting setting, sends a stats message built from the merged property providers and
 * the messaging callback, and records the send time in preferences.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IdeStatsSender {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeStatsSender.class);
  /**
   * Read once at class load. It switches the schedule unit from minutes to seconds, so the
   * 60-minute gap becomes 60 seconds.
   */
  private static final Boolean TEST_MODE = RebelConf.getBooleanOrDefault("rebel.ide.test.fast_stats", false);

  private static IdeStatsSender instance;

  private final ScheduledExecutorService executor;
  /**
   * Built during field initialization, before the constructor body, so both RemotingMetrics
   * providers are fetched when the sender is constructed.
   */
  private final AdditionalMetricsPropertiesProvider propertiesProvider = createPropertiesProvider();
  private final MessagingCallbackProvider callbackProvider = RemotingMetrics.getMessagingCallbackProvider();

  /**
   * A second call throws IllegalStateException rather than scheduling a second sender;
   * synchronized stops two concurrent first calls from both creating an instance.
   */
  public synchronized static void init() {
    if (instance == null) {
      instance = new IdeStatsSender();
      instance.start();
    } else {
      throw new IllegalStateException("Instance has already been initialized");
    }
  }

  IdeStatsSender() {
    executor = ExecutorUtil.newSingleThreadExecutor("rebel-ide-stats-sender-%d");
  }

  private AdditionalMetricsPropertiesProvider createPropertiesProvider() {
    final AdditionalMetricsPropertiesProvider propertiesProvider = RemotingMetrics.getPropertiesProvider();

    final AdditionalMetricsPropertiesProvider serverStatsProvider = RemotingMetrics.getRemoteServerStatsProvider();

    return new AdditionalMetricsPropertiesProvider() {
      // Merges both providers into a fresh insertion-ordered map on each call. Where a key appears
      // in both, the server-stats value wins because it is put second.
      public Map<String, Object> get() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.putAll(propertiesProvider.get());
        map.putAll(serverStatsProvider.get());
        log.debug("IDE provided additional properties: {}", map);
        return map;
      }
    };
  }

  /**
   * Start sending stats.
   */
  private void start() {
    log.debug("Scheduling stats sending");
    Runnable runnable = createStatsSendRunnable();
    // With a fixed delay, the 60-unit gap is measured from the end of one run to the start of the
    // next, so a slow send postpones the following one.
    executor.scheduleWithFixedDelay(runnable, 1, 60, TEST_MODE ? TimeUnit.SECONDS : TimeUnit.MINUTES);
  }

  Runnable createStatsSendRunnable() {
    return new Runnable() {
      public void run() {
        // Checked on every run, so changing the usage-reporting setting takes effect at the next
        // tick without rescheduling.
        if (JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault()) {
          try {
            IdeMetricsInstance.getInstance().sendStatsMessage(true, propertiesProvider.get(), callbackProvider.get());
            PreferencesWrapper.getInstance().getLongPref("send-stats-from-ide", 0L).setValue(System.currentTimeMillis());
            log.debug("Sent ide stats");
          } catch (Exception ex) {
            log.debug("Sending stats failed", ex);
          }
        } else {
          log.debug("Not sending stats as usage reporting is disabled");
        }
      }
    };
  }

}
