package org.zeroturnaround.javarebel.reporting;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.backend.impl.BrowserController;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackend;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * <p>Provides {@link Metrics} builder implementation.</p>
 *
 */
public class MetricsBuilder {

  private static final int RETRY_COUNT = 2;
  private static final long RETRY_DELAY = 15000;

  private static final int DEFAULT_MESSAGE_DELAY = 1000;
  private static final boolean IS_TESTING_METRICS = "true".equals(System.getProperty("rebel.test.metrics"));
  private static final long DEFAULT_MIN_STATS_INTERVAL = IS_TESTING_METRICS ? 5 * 1000 : 5 * 60 * 1000;

  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final MetricsExecutor executor;
  private final List<MessageInterceptor> interceptors = new ArrayList<MessageInterceptor>();
  private final SDKLicenceInfoProvider licenceInfoProvider;

  private int messageDelay = DEFAULT_MESSAGE_DELAY;
  private MessageBackend segmentIOBackend;
  private MessageBackend browserController;
  private long minStatsInterval = DEFAULT_MIN_STATS_INTERVAL;

  private final MetricsStatistics stats;

  private MetricsBuilder(Preferences preferences, MetricsStatistics stats, MetricsExecutor executor,
                         UserMetadata userMetadata, JRebelMetadata jRebelMetadata, SDKLicenceInfoProvider licenceInfoProvider) {
    this.preferences = preferences;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.executor = executor;
    this.stats = stats;
    this.licenceInfoProvider = licenceInfoProvider;

    segmentIOBackend = new SegmentIOBackend(stats, preferences);
    browserController = new BrowserController(preferences, userMetadata);
  }

  /**
   * <p>Appends {@link MessageInterceptor} instance to the interceptors list.</p>
   *
   * @param interceptor
   * @return current instance
   */
  public MetricsBuilder addInterceptor(MessageInterceptor interceptor) {
    if (interceptor != null) {
      interceptors.add(interceptor);
    }

    return this;
  }

  /**
   * <p>Sets the delay which will be applied when sending a new message.</p>
   * <p><b>The default value is 1000 ms.</b><p/>
   *
   * @param messageDelay
   * @return current instance
   */
  public MetricsBuilder setMessageDelay(int messageDelay) {
    this.messageDelay = messageDelay;

    return this;
  }

  /**
   * Sets the message backend to send cloud metrics.
   *
   * @param segmentIOBackend
   * @return current instance
   */
  public MetricsBuilder withSegmentIOBackend(MessageBackend segmentIOBackend) {
    if (segmentIOBackend != null) {
      this.segmentIOBackend = segmentIOBackend;
    }
    return this;
  }

  /**
   * Sets the browser controller backend.
   *
   * @param browserController
   * @return current instance
   */
  public MetricsBuilder withBrowserController(MessageBackend browserController) {
    if (browserController != null) {
      this.browserController = browserController;
    }
    return this;
  }

  /**
   * <p>Sets the minimum time interval between two stats pings to JRebel cloud.</p>
   * <p><b>The default value is 5 minutes (5 seconds when testing metrics).</b></p>
   *
   * @param minStatsInterval
   * @return current instance
   */
  public MetricsBuilder setMinStatsInterval(long minStatsInterval) {
    this.minStatsInterval = minStatsInterval;

    return this;
  }

  /**
   * <p>Provides a default implementation of metrics</p>
   *
   * @return default implementation of Metrics.
   */
  public Metrics build() {
    return new MixpanelMetrics(preferences, userMetadata, jRebelMetadata, executor, interceptors,
                               messageDelay, licenceInfoProvider, segmentIOBackend, browserController, stats, minStatsInterval);
  }

  public static MetricsBuilder getInstance(Preferences preferences, UserMetadata userMetadata,
                                           JRebelMetadata jRebelMetadata,
                                           SDKLicenceInfoProvider licenceInfoProvider, MetricsStatistics stats) {
    return getInstance(preferences, new MetricsExecutor(RETRY_COUNT, RETRY_DELAY), userMetadata, jRebelMetadata,
                       licenceInfoProvider, stats);
  }

  public static MetricsBuilder getInstance(Preferences preferences, MetricsExecutor executor,
                                           UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                                           SDKLicenceInfoProvider licenceInfoProvider, MetricsStatistics stats) {
    return new MetricsBuilder(preferences, stats, executor, userMetadata, jRebelMetadata, licenceInfoProvider);
  }
}
