/*
 * Checks whether one GET request through the given proxy settings reaches a fixed URL within a
 * timeout. Each call builds and closes its own client, so nothing is shared between validations.
 */
package com.talnolio.http.proxy;

import com.talnolio.http.HttpClientHelper;
import com.talnolio.http.ProxyProvider;
import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.bundled.org.apache.http.client.methods.CloseableHttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpGet;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;

/**
 * Validates connect to specific URL using provided HTTP proxy settings.
 * All {@link IOException} treated as connection failed; any received status code other than 407 is treated as success.
 */
public class ProxyValidator {

  private static final Logger log = LoggerFactory.getLogger(ProxyValidator.class);

  private final URI url;
  /**
   * Passed unchanged to HttpClientHelper.defaultClient for every validation request.
   */
  private final int timeout;

  public ProxyValidator(URI url, int timeout) {
    this.url = url;
    this.timeout = timeout;
  }

  public boolean validateSettings(@Nonnull ProxyProvider settings) {
    try {
      log.info("Validating proxy settings: {}", settings);
      // Retries are disabled, so one attempt decides the result. The user agent carries the
      // runtime's version string.
      CloseableHttpClient http = HttpClientHelper.defaultClient(timeout, settings)
        .disableAutomaticRetries()
        .setUserAgent(String.format("JRebel-Proxy/%s", RebelConf.getRebelVersion()))
        .build();
      try {
        CloseableHttpResponse response = http.execute(new HttpGet(url.toString()));
        // Reads the body to its end so the connection is released before the client is closed.
        EntityUtils.consumeQuietly(response.getEntity());
        // For example, 200, 404 or 500 all count as success, because the proxy let the request
        // through; only 407 means it demanded authentication.
        int statusCode = response.getStatusLine().getStatusCode();
        log.info("Validation request to {} - response: {}", url, statusCode);
        // Treat proxy auth required as failure
        return HttpURLConnection.HTTP_PROXY_AUTH != statusCode;
      } finally {
        // A failure while closing also lands in the catch below and turns the result into false.
        http.close();
      }
    } catch (IOException e) {
      // Covers timeouts, refused connections and unknown hosts alike; each of them means the
      // settings did not work.
      log.info("Validation request to {} failed: {}", url, e);
      return false;
    }
  }
}
