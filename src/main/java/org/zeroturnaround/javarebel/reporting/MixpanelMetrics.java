package org.zeroturnaround.javarebel.reporting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptorChain;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageSendingTerminalInterceptor;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.javarebel.reporting.model.impl.ActivateMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConfiguredMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConnectivityMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ReloadMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StartupMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.TechStackMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * {@link Metrics} built by {@link MetricsBuilder}: builds the messages, runs them through the interceptors and
 * hands them to the cloud backend (the browser route when that fails), on the executor after the message delay
 * or, for a synchronous stats message, on the caller's thread. Without the user's consent the interceptors
 * (PIIConsentFilter) keep the personal messages back.
 */
class MixpanelMetrics implements Metrics {

  private static final Logger log = LoggerFactory.getLogger("Metrics");

  private static final String FIRST_STARTUP_TIME = "startup.first-time";
  private static final String STARTUP_COUNT = "last-startup-count";
  private static final String FIRST_CONFIGURED_TIME = "configured.first-time";

  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final MetricsExecutor executor;
  private final List<MessageInterceptor> interceptors;
  private final int messageDelay;
  private final SDKLicenceInfoProvider licenceInfoProvider;
  private final MessageBackend segmentIOBackend;
  private final MessageBackend browserController;
  private final MetricsStatistics stats;
  private final long minStatsInterval;
  private volatile long lastStatsTime;

  MixpanelMetrics(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                  MetricsExecutor executor, List<MessageInterceptor> interceptors, int messageDelay,
                  SDKLicenceInfoProvider licenceInfoProvider, MessageBackend segmentIOBackend,
                  MessageBackend browserController, MetricsStatistics stats, long minStatsInterval) {
    this.preferences = preferences;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.executor = executor;
    this.interceptors = new ArrayList<MessageInterceptor>(interceptors);
    this.messageDelay = messageDelay;
    this.licenceInfoProvider = licenceInfoProvider;
    this.segmentIOBackend = segmentIOBackend;
    this.browserController = browserController;
    this.stats = stats;
    this.minStatsInterval = minStatsInterval;
    executor.start();
  }

  private Licensing.SDKLicenseInfo info() {
    return licenceInfoProvider.getLicenseInfo();
  }

  @Override
  public void persistVmStatsProperties() {
    ReportMessage values = new ReportMessage(MessageType.Stats, null);
    StatisticsMessage.systemPropertyValues(values);
    values.add("jrebel-core", jRebelMetadata.core).add("jrebel-version", jRebelMetadata.version)
        .add("log.agent.level", jRebelMetadata.logLevel);
    new StatsPersister(preferences).store(values.getProperties());
  }

  @Override
  public void sendActivationMessage(Licensing.SDKLicenseInfo licenseInfo, Map<String, Object> userData,
                                    MessageInterceptor firstInterceptor, MessageInterceptor secondInterceptor) {
    ReportMessage message = ActivateMessage.create(licenseInfo, userMetadata, jRebelMetadata, preferences, stats, userData);
    List<MessageInterceptor> extra = new ArrayList<MessageInterceptor>();
    if (firstInterceptor != null) extra.add(firstInterceptor);
    if (secondInterceptor != null) extra.add(secondInterceptor);
    preferences.putBoolean(ActivateMessage.IS_FIRST_SENT, true);
    send(message, extra, false);
  }

  @Override
  public void sendReloadMessage() {
    send(ReloadMessage.create(info(), preferences, userMetadata, jRebelMetadata, stats), null, false);
  }

  @Override
  public void sendConfiguredMessage(boolean activation) {
    long first = preferences.getLong(FIRST_CONFIGURED_TIME, 0L);
    if (first == 0L) {
      first = Time.currentTimeMillis();
      preferences.putLong(FIRST_CONFIGURED_TIME, first);
    }
    send(ConfiguredMessage.create(info(), first, activation, userMetadata, jRebelMetadata, preferences, stats), null, false);
  }

  @Override
  public void sendStartupMessage() {
    long first = preferences.getLong(FIRST_STARTUP_TIME, 0L);
    if (first == 0L) {
      first = Time.currentTimeMillis();
      preferences.putLong(FIRST_STARTUP_TIME, first);
    }
    long count = preferences.getLong(STARTUP_COUNT, 0L) + 1;
    preferences.put(STARTUP_COUNT, String.valueOf(count));
    stats.writeStartup();
    send(StartupMessage.create(info(), first, count, userMetadata, jRebelMetadata, preferences, stats), null, false);
  }

  @Override
  public void sendStatsMessage() {
    sendStatsMessage(false, Collections.<String, Object>emptyMap());
  }

  @Override
  public void sendStatsMessage(boolean sync, Map<String, ?> userData, MessageInterceptor... interceptors) {
    long now = Time.currentTimeMillis();
    if (lastStatsTime != 0 && now - lastStatsTime < minStatsInterval) {
      log.debug("Stats sent less than {} ms ago, skipping", minStatsInterval);
      return;
    }
    lastStatsTime = now;
    ReportMessage message = createStatsMessage();
    if (message == null) {
      return;
    }
    for (Map.Entry<String, ?> e : userData.entrySet()) {
      message.add(e.getKey(), e.getValue());
    }
    send(message, Arrays.asList(interceptors), sync);
  }

  @Override
  public void sendTechStackMessage() {
    Calendar startOfWeek = Time.calendar();
    startOfWeek.add(Calendar.DAY_OF_MONTH, -6);
    LocalDate since = LocalDate.from(startOfWeek);
    List<MetricsStatistics.Daily> week = stats.getDailyStatistics(since, LocalDate.now().plusDays(1), true);
    send(TechStackMessage.create(info(), userMetadata, jRebelMetadata, preferences, startOfWeek, week), null, false);
  }

  @Override
  public ReportMessage createStatsMessage() {
    LocalDate today = LocalDate.now();
    List<MetricsStatistics.Daily> days = stats.getDailyStatistics(today, today.plusDays(1));
    if (days.isEmpty()) {
      log.debug("No statistics to report");
      return null;
    }
    MetricsStatistics.Daily daily = days.get(0);
    boolean sentByIde = !MessageHelper.isBlank(userMetadata.idePluginVersion);
    return StatsMessage.create(info(), daily, userMetadata, jRebelMetadata, preferences.snapshot(), preferences, stats, sentByIde);
  }

  @Override
  public void sendConnectivityMessage(boolean available) {
    send(ConnectivityMessage.create(info(), !available, userMetadata, jRebelMetadata, preferences, stats), null, false);
  }

  @Override
  public void sendMessage(MessageBuilder messageBuilder) {
    sendMessage(messageBuilder, null);
  }

  @Override
  public void sendMessage(MessageBuilder messageBuilder, List<MessageInterceptor> interceptors) {
    send(messageBuilder.build(info(), userMetadata, jRebelMetadata), interceptors, false);
  }

  @Override
  public void shutdown() {
    executor.stop();
  }

  private void send(final ReportMessage message, List<MessageInterceptor> extra, boolean sync) {
    final List<MessageInterceptor> own = extra == null ? Collections.<MessageInterceptor>emptyList() : extra;
    Runnable task = new Runnable() {
      @Override
      public void run() {
        try {
          deliver(message, own);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
    if (sync) {
      task.run();
    } else {
      executor.add(task, messageDelay);
    }
  }

  void deliver(ReportMessage message, List<MessageInterceptor> own) throws Exception {
    List<MessageInterceptor> chain = new ArrayList<MessageInterceptor>(interceptors);
    chain.addAll(own);
    chain.add(new MessageSendingTerminalInterceptor(this::sendDirectOrThroughBrowser));
    new MessageInterceptorChain(chain).send(message);
  }

  /** The cloud backend, or the browser route when sending directly fails. */
  private void sendDirectOrThroughBrowser(ReportMessage message) throws IOException {
    try {
      segmentIOBackend.sendMessage(message);
    } catch (IOException e) {
      log.debug("Sending {} directly failed ({}), trying the browser route", message.getType().getName(), e.getMessage());
      browserController.sendMessage(message);
    }
  }
}
