/*
 * Sends IDE usage statistics through IdeMetricsInstance on a single background thread. The
 * constructor gathers the metrics providers from the remoting context and creates the executor.
 * init() must then be called exactly once to schedule the task; a second call throws. Each run
 * checks the usage-reporting setting, sends the merged properties, and records the send time in
 * the "send-stats-from-ide" preference, logging failures at debug level.
 */
package org.zeroturnaround.jrebel.ide.common.metrics;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IdeStatsSender {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeStatsSender.class);
  /** Stats are sent every hour. Set property to send them every minute instead. */
  private static final Boolean TEST_MODE = RebelConf.getBooleanOrDefault("rebel.ide.test.fast_stats", false);

  private final ScheduledExecutorService executor;
  private final AdditionalMetricsPropertiesProvider propertiesProvider;
  private final MessagingCallbackProvider callbackProvider;
  private final RemotingContext context;
  /**
   * Guarded by the synchronized init(); it is set only after start() returns, so if scheduling
   * throws it stays false.
   */
  private boolean started = false;

  /**
   * Synchronized so that concurrent callers cannot schedule the task twice.
   */
  public synchronized void init() {
    if (!started) {
      start();
      started = true;
    } else {
      throw new IllegalStateException("Instance has already been initialized");
    }
  }


  public IdeStatsSender(RemotingContext context) {
    this.context = context;
    propertiesProvider = createPropertiesProvider();
    callbackProvider = context.getMetrics().getMessagingCallbackProvider();
    // Creating the executor schedules nothing; the task is submitted only from init().
    executor = ExecutorUtil.newSingleThreadExecutor("rebel-ide-stats-sender-%d");
  }

  private AdditionalMetricsPropertiesProvider createPropertiesProvider() {
    final AdditionalMetricsPropertiesProvider propertiesProvider = context.getMetrics().getPropertiesProvider();
    final AdditionalMetricsPropertiesProvider serverStatsProvider = context.getMetrics().getRemoteServerStatsProvider();
    // Merges the two providers into a new map on every call. The server stats are put second, so
    // on a duplicate key their value replaces the IDE property. LinkedHashMap keeps insertion
    // order.
    AdditionalMetricsPropertiesProvider propertiesProviderWithRemoteStats = new AdditionalMetricsPropertiesProvider() {
      @Override
      public Map<String, Object> get() {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.putAll(propertiesProvider.get());
        result.putAll(serverStatsProvider.get());
        log.debug("IDE provided additional properties: {}", result);
        return result;
      }
    };
    return propertiesProviderWithRemoteStats;
  }

  private void start() {
    log.debug("Scheduling stats sending");
    Runnable runnable = createStatsSendRunnable();

    // The first run comes after one unit, then 60 units pass between the end of one run and the
    // start of the next. Normally that is minutes: the first send after one minute, then about
    // hourly. In test mode the unit is seconds.
    executor.scheduleWithFixedDelay(runnable, 1, 60, TEST_MODE ? TimeUnit.SECONDS : TimeUnit.MINUTES);
  }

  Runnable createStatsSendRunnable() {
    return new Runnable() {
      @Override
      public void run() {
        // The setting is checked on every run, so turning reporting off takes effect at the next
        // tick without rescheduling.
        if (JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault()) {
          try {
            IdeMetricsInstance.getInstance().sendStatsMessage(true, propertiesProvider.get(), callbackProvider.get());
            // Reached only when sendStatsMessage returned without throwing. The preference stores
            // that time in epoch milliseconds and defaults to 0.
            LongPreference ideSendingStats = PreferencesWrapper.getInstance().getLongPref("send-stats-from-ide", 0L);
            ideSendingStats.setValue(System.currentTimeMillis());
            log.debug("Sent ide stats");
          } catch (Exception e) {
            log.debug("Sending stats failed", e);
          }
        } else {
          log.debug("Not sending stats as usage reporting is disabled");
        }
      }
    };
  }
}
