package com.talnolio.http;

import java.net.PasswordAuthentication;
import java.net.URI;

import org.zeroturnaround.bundled.org.apache.http.HttpException;
import org.zeroturnaround.bundled.org.apache.http.HttpHost;
import org.zeroturnaround.bundled.org.apache.http.HttpRequest;
import org.zeroturnaround.bundled.org.apache.http.auth.AuthScope;
import org.zeroturnaround.bundled.org.apache.http.auth.Credentials;
import org.zeroturnaround.bundled.org.apache.http.auth.UsernamePasswordCredentials;
import org.zeroturnaround.bundled.org.apache.http.client.CredentialsProvider;
import org.zeroturnaround.bundled.org.apache.http.client.config.RequestConfig;
import org.zeroturnaround.bundled.org.apache.http.impl.client.HttpClientBuilder;
import org.zeroturnaround.bundled.org.apache.http.impl.client.HttpClients;
import org.zeroturnaround.bundled.org.apache.http.impl.conn.DefaultRoutePlanner;
import org.zeroturnaround.bundled.org.apache.http.protocol.HttpContext;

/**
 * Apache HTTP clients that connect through a {@link ProxyProvider}'s proxy.
 */
public class HttpClientHelper {

  /**
   * @param timeout connect and read timeout in milliseconds
   * @return a client builder whose connections take the provider's proxy and proxy credentials
   */
  public static HttpClientBuilder defaultClient(int timeout, final ProxyProvider proxyProvider) {
    RequestConfig config = RequestConfig.custom()
      .setConnectTimeout(timeout)
      .setConnectionRequestTimeout(timeout)
      .setSocketTimeout(timeout)
      .build();
    return HttpClients.custom()
      .setDefaultRequestConfig(config)
      .setRoutePlanner(new DefaultRoutePlanner(null) {
        @Override
        protected HttpHost determineProxy(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
          return proxyProvider.getProxyFor(URI.create(target.toURI()));
        }
      })
      .setDefaultCredentialsProvider(new CredentialsProvider() {
        @Override
        public Credentials getCredentials(AuthScope scope) {
          PasswordAuthentication auth = proxyProvider.getAuthenticationFor(new HttpHost(scope.getHost(), scope.getPort()));
          return auth == null ? null : new UsernamePasswordCredentials(auth.getUserName(), new String(auth.getPassword()));
        }

        @Override
        public void setCredentials(AuthScope scope, Credentials credentials) {
        }

        @Override
        public void clear() {
        }
      });
  }
}
