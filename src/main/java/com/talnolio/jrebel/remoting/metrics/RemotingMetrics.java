package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.CachedMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;
import com.talnolio.jrebel.remoting.metrics.provider.RemoteServerMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.source.RemotingServerMetricsSource;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

/**
 * The remote-sync part of the IDE's stats: the synced server's own stats, cached in the preferences.
 */
public class RemotingMetrics {

  private final SyncCounter syncCounter = new SyncCounter();
  private final SyncTimer syncTimer = new SyncTimer();

  /** The sync counts and times for the IDE's stats message. */
  public AdditionalMetricsPropertiesProvider getPropertiesProvider() {
    return () -> {
      Map<String, Object> props = new LinkedHashMap<String, Object>(syncCounter.getProps());
      props.putAll(syncTimer.getProps(IdeRemoting.getInstance()));
      return props;
    };
  }

  /** Once the stats message is sent, the counted syncs and their times start anew. */
  public MessagingCallbackProvider getMessagingCallbackProvider() {
    return () -> new MessageInterceptor[] {
        syncCounter.getMessagingCallback(), syncTimer.getMessagingCallback(IdeRemoting.getInstance())};
  }

  public AdditionalMetricsPropertiesProvider getRemoteServerStatsProvider() {
    return cache();
  }

  /**
   * Asks the server for its stats once per IDE session and keeps them for the stats message.
   */
  public void updateRemoteStatsCache(RemoteServerConfiguration server) {
    CachedMetricsProvider cache = cache();
    if (cache.shouldUpdate()) {
      cache.updateCacheValues(new RemoteServerMetricsProvider(new RemotingServerMetricsSource(server)));
    }
  }

  private static CachedMetricsProvider cache() {
    return new CachedMetricsProvider(PreferencesWrapper.getInstance().getPrefs());
  }
}
