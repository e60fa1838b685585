package com.talnolio.http;

import com.talnolio.http.proxy.PreferencesAuthProvider;
import com.talnolio.http.proxy.ProxySource;
import com.talnolio.http.proxy.ProxyType;
import com.talnolio.javarebel.conf.RebelFileLayout;

import org.zeroturnaround.bundled.org.apache.http.HttpHost;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

/**
 * The proxy settings the IDE hands on to the agent through the shared preferences, one per destination,
 * with the kind of proxy the IDE used (for the stats).
 */
public class PreferencesProxyProvider {

  /** Saves the proxy for the destination; null saves a direct connection. */
  public static void saveProxySettings(HttpHost server, ProxySource.Destination destination) {
    ProxySource source = ProxySource.getByContextAndDestination(ProxySource.Context.IDE, destination);
    String key = "proxy." + destination.metricsName;
    PreferencesTransaction tx = new PreferencesTransaction();
    if (server == null) {
      tx.remove(key + ".host").remove(key + ".port")
        .put(source.getMetricsName(), ProxyType.NONE.getMetricsName())
        .remove(source.getMetricsPasswordName());
    } else {
      ProxyType type = "https".equalsIgnoreCase(server.getSchemeName()) ? ProxyType.HTTPS : ProxyType.HTTP;
      tx.put(key + ".host", server.getHostName()).putInt(key + ".port", server.getPort())
        .put(source.getMetricsName(), type.getMetricsName())
        .putBool(source.getMetricsPasswordName(), new PreferencesAuthProvider().getAuthenticationFor(server) != null);
    }
    PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir()).run(tx);
  }
}
