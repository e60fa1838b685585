package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.CachedMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.RemoteServerMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.source.RemotingServerMetricsSource;

import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The remote-sync part of the IDE's stats: the synced server's own stats, cached in the preferences.
 */
public class RemotingMetrics {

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
