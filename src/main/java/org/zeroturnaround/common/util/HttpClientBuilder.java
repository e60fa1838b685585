package org.zeroturnaround.common.util;

import org.zeroturnaround.bundled.org.apache.http.HttpHost;
import org.zeroturnaround.bundled.org.apache.http.auth.AuthScope;
import org.zeroturnaround.bundled.org.apache.http.auth.UsernamePasswordCredentials;
import org.zeroturnaround.bundled.org.apache.http.client.config.RequestConfig;
import org.zeroturnaround.bundled.org.apache.http.impl.client.BasicCredentialsProvider;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.impl.client.HttpClients;
import org.zeroturnaround.http.ProxySettings;

/**
 * Builds an Apache HTTP client with the given timeout (connect and read) and proxy.
 */
public class HttpClientBuilder {

  private int timeoutMillis = -1;
  private ProxySettings proxySettings;

  public HttpClientBuilder withTimeout(long timeoutMillis) {
    this.timeoutMillis = (int) Math.min(Integer.MAX_VALUE, timeoutMillis);
    return this;
  }

  /** @param proxySettings the proxy to go through, null for a direct connection */
  public HttpClientBuilder withProxySettings(ProxySettings proxySettings) {
    this.proxySettings = proxySettings;
    return this;
  }

  public CloseableHttpClient build() {
    RequestConfig.Builder config = RequestConfig.custom()
        .setConnectTimeout(timeoutMillis)
        .setConnectionRequestTimeout(timeoutMillis)
        .setSocketTimeout(timeoutMillis);
    org.zeroturnaround.bundled.org.apache.http.impl.client.HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
    if (proxySettings != null) {
      HttpHost proxy = new HttpHost(proxySettings.proxyHost, proxySettings.proxyPort);
      config.setProxy(proxy);
      if (proxySettings.proxyUser != null) {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(new AuthScope(proxy),
            new UsernamePasswordCredentials(proxySettings.proxyUser, proxySettings.proxyPassword));
        builder.setDefaultCredentialsProvider(credentials);
      }
    }
    return builder.setDefaultRequestConfig(config.build()).build();
  }
}
