/*
 * Sends POST requests to a remote server through a pooled Apache HTTP client and reads response
 * bodies into byte arrays. A public request builds a fresh HttpPost from the current URL, the
 * caller's headers and optional Basic authentication. It executes the post with retries on
 * protocol errors, then maps 401 and 407 to RemotingException and follows 3xx redirects. A
 * followed redirect overwrites the stored URL, so later requests from the same instance go to the
 * redirect target. close() must be called to release the client.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.http.ConnectionClosedException;
import org.zeroturnaround.bundled.org.apache.http.HttpEntity;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.ClientProtocolException;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpPost;
import org.zeroturnaround.bundled.org.apache.http.entity.ByteArrayEntity;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.util.ByteArrayBuffer;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * A helper class for HttpClient.
 */
public class HttpClientHelper {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(HttpClientHelper.class);
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(HttpClientHelper.class);

  /**
   * Mutable because a followed redirect replaces it; createHttpRequest reads it for every new
   * request.
   */
  private URI url;
  /**
   * Null when built from a configuration with Basic authentication disabled; a blank or null
   * username sends no Authorization header.
   */
  private String username, password;

  private CloseableHttpClient client;

  public HttpClientHelper(URI url, String username, String password) {
    this.url = url;
    this.username = username;
    this.password = password;

    // No timeout is set here, so the builder's defaults apply.
    client = new HttpClientBuilder()
      .build();

    log.debug("Creating HTTP Client for {} with proxy settings: {}", url);
  }

  public HttpClientHelper(RemoteServerConfiguration serverConfig) {
    this.url = serverConfig.getUrl();
    this.username = serverConfig.isUseHttpBasicAuthentication() ? serverConfig.getHttpBasicAuthenticationUser() : null;
    this.password = serverConfig.isUseHttpBasicAuthentication() ? serverConfig.getHttpBasicAuthenticationPassword() : null;

    HttpClientBuilder clientBuilder = new HttpClientBuilder();
    // A zero timeout keeps the builder default; otherwise the value is scaled by 1000, e.g. 30
    // becomes 30000.
    if (serverConfig.getTimeout() != 0) { clientBuilder.withTimeout(serverConfig.getTimeout() * 1000L); }

    client = clientBuilder.build();

    log.debug("Creating HTTP Client for {} with proxy settings: {}", url);
  }

  public HttpResponse makePostRequest(final Map<String, String> headers, final byte[] data) throws IOException {
    // Allows at most three redirects per call.
    return makePostRequest(headers, data, 3);
  }

  public void close() {
    log.debug("Closing HTTP Client for {}", url);
    // Failures are only logged, so close() never throws.
    try {
      client.close();
    } catch (Exception e) {
      log.error("Error closing Http client for " + url, e);
    }
  }

  /**
   * Creates & executes an HTTP request, following redirects, if specified that way.
   */
  @NotNull
  private HttpResponse makePostRequest(final Map<String, String> headers, final byte[] data, final int redirectsLeft)
    throws IOException
  {
    consoleLog.debug("Opening connection to " + url);

    // A new request is constructed for every redirect attempt.
    final HttpResponse response = getResponse(createHttpRequest(headers, data));

    consoleLog.debug("Response headers: " + Arrays.toString(response.getAllHeaders()));
    if (response.getStatusLine() != null) {
      final int responseCode = response.getStatusLine().getStatusCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        consoleLog.debug("Response code: " + responseCode);
      }
      if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
        throw new RemotingException(RemotingException.ErrorCode.ERR_HTTPAUTH_REQUIRED);
      if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH)
        throw new RemotingException(RemotingException.ErrorCode.ERR_PROXY_AUTH_REQUIRED);
      // Only the 300–399 range counts as a redirect; any other non-401/407 status is returned to
      // the caller unchanged.
      if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
        if (redirectsLeft > 0) {
          final String location = (response.getFirstHeader("Location") == null) ? null : response.getFirstHeader("Location").getValue();
          if (location != null) {
            try {
              final URI target = URI.create(location);
              // The host check applies only when the target names a host; with a non-blank
              // username, a redirect to another host is refused so the credentials are not sent
              // there.
              if (username != null && username.trim().length() > 0 && target.getHost() != null && !target.getHost().equalsIgnoreCase(url.getHost())) {
                consoleLog.info("Not following redirect to " + location + " - different host with HTTP authentication");
              } else {
                url = target;
                // Each hop decrements the budget, e.g. 3, 2, 1, 0; at 0 the current redirect
                // response is returned.
                return makePostRequest(headers, data, redirectsLeft - 1);
              }
            } catch (IllegalArgumentException e) {
              // Not an error, simply abort following redirect, working with original response
              consoleLog.info("Not following redirect to " + location + " - " + e.toString());
            }
          }
        } else {
          // If redirect fails, we simply give up and report the original HTTP response.
          consoleLog.info("Not following redirect, limit exceeded.");
        }
      }
    }
    // Reached for success, non-redirect errors and any redirect that was not followed.
    return response;
  }

  private HttpResponse getResponse(final HttpPost request) throws IOException {
    final int maxAttempts = 3;
    int attemps = 0;
    ClientProtocolException e = null;
    try {
      // Retries only ClientProtocolException, up to three attempts with 500 ms between them; any
      // other IOException propagates at once.
      while (maxAttempts > attemps) {
        attemps++;
        try {
          return client.execute(request);
        } catch (ClientProtocolException ce) {
          e = ce;
          if (attemps == maxAttempts) break;
          try {
            Thread.sleep(500L);
            continue;
          } catch (InterruptedException ie) {
            // Restores the interrupt flag, then falls through to the break and rethrows the last
            // protocol error instead of retrying.
            Thread.currentThread().interrupt();
          }
        }
        break;
      }
      assert e != null;
      throw e;
    } finally {
      // Counts attempts before the last one, e.g. success on the third attempt logs 2.
      final int count = attemps-1;
      if (count > 0) {
        consoleLog.debug("Detected unstable connection to the server, count of failed requests is {}", count);
      }
    }
  }

  @NotNull
  private HttpPost createHttpRequest(final Map<String, String> headers, final byte[] bytesToBeWritten) {
    final HttpPost request = new HttpPost(this.url);
    for (final Map.Entry<String, String> h : headers.entrySet()) {
      // setHeader replaces any earlier value, so a later duplicate key wins.
      request.setHeader(h.getKey(), h.getValue());
    }
    if (bytesToBeWritten != null) {
      request.setEntity(new ByteArrayEntity(bytesToBeWritten));
    }
    // Set after the caller's headers, so this Authorization value replaces any the caller
    // supplied.
    if (username != null && username.trim().length() > 0) {
      consoleLog.debug("Using username and password: " + username);
      // The header value is "Basic " followed by the Base64 of "username:password".
      request.setHeader("Authorization", "Basic " + IoUtil.encodeBase64(username + ":" + password));
    }
    return request;
  }

  public static byte[] toByteArray(HttpEntity entity) throws IOException {
    ByteArrayBuffer buffer = null;
    final InputStream instream = entity.getContent();
    if (instream == null) {
      // An entity with no content stream yields an empty array rather than null.
      return new byte[0];
    }
    try {
      if (entity.getContentLength() > Integer.MAX_VALUE) {
        throw new IOException("HTTP entity too large to be buffered in memory");
      }
      // A negative length means it is unknown, so the buffer starts at 4096 and grows as data is
      // appended.
      int i = (int) entity.getContentLength();
      if (i < 0) {
        i = 4096;
      }
      buffer = new ByteArrayBuffer(i);
      final byte[] tmp = new byte[4096];
      int l;
      while((l = instream.read(tmp)) != -1) {
        buffer.append(tmp, 0, l);
      }
    } catch(final ConnectionClosedException e) {
      // A connection closed mid-read is not an error here; the bytes read so far are returned.
      consoleLog.info("Something closed the connection: " + e.getMessage());
    } finally {
      instream.close();
    }
    return (buffer != null) ? buffer.toByteArray() : new byte[0];
  }

}
