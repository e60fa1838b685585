/*
 * Runs GET, POST and DELETE requests through the bundled Apache HttpClient, building a new client
 * and single-connection manager for every call. The setters only store hostname, trust and
 * redirect settings, and executeRequest reads them each time, so they must be set before the
 * request they should affect. A request gets its URL from the Request, then a scheme registry for
 * http on 80 and https on 443, then timeout, optional proxy and credentials, then the method
 * object and headers. It is executed, its body is read as UTF-8 into a Response, and the client is
 * closed.
 */
package org.zeroturnaround.http.apache;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.bundled.org.apache.http.HttpHost;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.auth.AuthScope;
import org.zeroturnaround.bundled.org.apache.http.auth.UsernamePasswordCredentials;
import org.zeroturnaround.bundled.org.apache.http.client.HttpClient;
import org.zeroturnaround.bundled.org.apache.http.client.RedirectStrategy;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpDelete;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpGet;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpPost;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpRequestBase;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpUriRequest;
import org.zeroturnaround.bundled.org.apache.http.conn.scheme.PlainSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.conn.scheme.Scheme;
import org.zeroturnaround.bundled.org.apache.http.conn.scheme.SchemeRegistry;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.SSLSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.TrustStrategy;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.X509HostnameVerifier;
import org.zeroturnaround.bundled.org.apache.http.entity.StringEntity;
import org.zeroturnaround.bundled.org.apache.http.impl.client.DefaultHttpClient;
import org.zeroturnaround.bundled.org.apache.http.impl.conn.SingleClientConnManager;
import org.zeroturnaround.bundled.org.apache.http.params.HttpConnectionParams;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;
import org.zeroturnaround.http.HttpConstants;
import org.zeroturnaround.http.HttpProvider;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.http.ZTTrustStrategy;
import org.zeroturnaround.http.standard.ZTAllowAllHostVerifier;

public class HttpClientProvider implements HttpProvider, HttpConstants {

  private static final Logger log = LoggerFactory.getLogger(HttpClientProvider.class);

  /**
   * Starts as true, so the browser-compatible verifier is used unless setVerifyHostnames(false) is
   * called.
   */
  private boolean verifyHostnames = true;
  /**
   * Stays null until setTrustStrategy is called, and is passed as it is to HttpsSocketFactoryLock
   * on each request.
   */
  private TrustStrategy trustStrategy;
  /**
   * When null, no proxy lookup happens at all, as with the no-proxy strategy in Http.
   */
  private final ProxyProvider proxyProvider;
  private RedirectStrategy redirectStrategy;

  public HttpClientProvider(ProxyProvider proxyProvider) {
    this.proxyProvider = proxyProvider;
  }

  @Override
  public Response executeRequest(String requestMethod, Request request) throws IOException, GeneralSecurityException {
    // For POST the URL has no query string, because the params go in the body instead; other
    // methods get them appended.
    URL url = request.urlFor(requestMethod);

    // The registry and connection manager are rebuilt on every call, so trust or hostname changes
    // made between calls apply to the next request.
    SingleClientConnManager connectionManager = new SingleClientConnManager(createRegistry());

    DefaultHttpClient httpClient = new Java14DefaultHttpClient(connectionManager);
    try {

      if (redirectStrategy != null) {
        httpClient.setRedirectStrategy(redirectStrategy);
      }

      // One value sets both the connect timeout and the socket read timeout; null leaves the
      // client defaults.
      if (request.getTimeout() != null) {
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), request.getTimeout());
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), request.getTimeout());
      }

      if (proxyProvider != null) {
        // The proxy is looked up per URL, and a null result, which is still logged, sends the
        // request direct. Credentials are set only when the proxy has a user, scoped to that proxy
        // host and port.
        ProxySettings proxy = proxyProvider.getProxyFor(url);
        log.info("Using proxy: " + proxy + " for URL [" + url + "]");
        if (proxy != null) {
          httpClient.getParams().setParameter("http.route.default-proxy", new HttpHost(proxy.proxyHost, proxy.proxyPort));
          if (proxy.proxyUser != null) {
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(proxy.proxyHost, proxy.proxyPort), new UsernamePasswordCredentials(proxy.proxyUser, proxy.proxyPassword));
          }
        }
      }

      HttpRequestBase requestBase = null;

      // Any method other than GET, DELETE or POST leaves requestBase null and ends in
      // UnsupportedOperationException.
      if (GET.equals(requestMethod)) {
        requestBase = new HttpGet(url.toExternalForm());
      } else if (DELETE.equals(requestMethod)) {
        requestBase = new HttpDelete(url.toExternalForm());
      } else if (POST.equals(requestMethod)) {
        HttpPost method = new HttpPost(url.toExternalForm());
        method.setHeader("Content-Type", "application/x-www-form-urlencoded");
        method.setEntity(new StringEntity(request.urlEncodedParams()));
        requestBase = method;
      }

      if (requestBase == null)
        throw new UnsupportedOperationException("HTTP Method " + requestMethod + " not implemented.");

      // setHeader replaces an existing header of the same name, so a later pair with the same key
      // wins, and a Content-Type pair overrides the form type set for POST.
      for(Request.Pair header: request.getHeaders()) {
        requestBase.setHeader(header.key, header.value);
      }
      
      return executeHttpMethod(httpClient, requestBase);
    } finally {
      // Runs after the body has been read, or after execute throws, so the connection manager
      // built for this call is not left open.
      httpClient.close();
    }
  }

  private SchemeRegistry createRegistry() throws GeneralSecurityException {
    SchemeRegistry registry = new SchemeRegistry();
    registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
    registry.register(new Scheme("https", 443, sslSocketFactory()));
    return registry;
  }

  private SSLSocketFactory sslSocketFactory() throws GeneralSecurityException {
    // Turning verification off swaps in ZTAllowAllHostVerifier for every https request made after
    // that.
    X509HostnameVerifier hostnameVerifier = verifyHostnames ? SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER : ZTAllowAllHostVerifier.INSTANCE;
    return HttpsSocketFactoryLock.getFactory(trustStrategy, hostnameVerifier);
  }

  private Response executeHttpMethod(HttpClient client, HttpUriRequest method) throws IOException {
    HttpResponse resp = client.execute(method);
    // The whole body is read before close; a response without an entity gives an empty string.
    String responseBody = resp.getEntity() != null ? EntityUtils.toString(resp.getEntity(), "UTF-8") : "";
    return new Response(resp.getStatusLine().getStatusCode(), responseBody);
  }

  @Override
  public void setVerifyHostnames(boolean value) {
    this.verifyHostnames = value;
  }

  @Override
  public void setTrustStrategy(ZTTrustStrategy trustStrategy) {
    // Wraps the given strategy so it fits the bundled TrustStrategy field; it is first used on the
    // next request.
    this.trustStrategy = new TrustStrategyWrapper(trustStrategy);
  }

  @Override
  public void setRedirectStrategy(RedirectStrategy redirectStrategy) {
    this.redirectStrategy = redirectStrategy;
  }

}
