package org.zeroturnaround.http;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.zeroturnaround.http.apache.HttpClientProvider;
import org.zeroturnaround.http.standard.HttpUrlConnectionProvider;

/**
 *
 * There are 3 Proxy strategies, so first of all select one of them:
 *
 * <ul>
 * <li>
 *  <code>withBasicProxyStrategy()</code> - uses JVMProxyProvider to determine proxies.
 *  JVMProxyProvider is similar to behaviour of http.proxyHost. Uses Apache HTTP Client.
 * </li>
 * <li>
 *  <code>withOSProxyStrategy()</code> - uses native OS/JVM proxy settings. Uses JDK HttpUrlConnection.
 * </li>
 * <li>
 *  <code>withNoProxyStrategy()</code> - never uses proxies at all. Uses Apache HTTP Client.
 * </li>
 * </ul>
 *
 * @see org.zeroturnaround.http.JVMProxyProvider
 */
public class Http {

  private final HttpProvider provider;

  public final static String STRATEGY_NATIVE_PROXY = "native";
  public final static String STRATEGY_BASIC_PROXY = "basic";
  public final static String STRATEGY_NO_PROXY = "none";

  public Http(HttpProvider provider) {
    this.provider = provider;
  }

  public static Http withBasicProxyStrategy() {
    return new Http(new HttpClientProvider(new JVMProxyProvider()));
  }

  public static Http withOSProxyStrategy() {
    return new Http(new HttpUrlConnectionProvider());
  }

  public static Http withNoProxyStrategy() {
    return new Http(new HttpClientProvider(null));
  }

  public static Http withStrategy(String strategy) {
    if (STRATEGY_NATIVE_PROXY.equals(strategy)) {
      return withOSProxyStrategy();
    } else if (STRATEGY_BASIC_PROXY.equals(strategy)) {
      return withBasicProxyStrategy();
    } else if (STRATEGY_NO_PROXY.equals(strategy)) {
      return withNoProxyStrategy();
    }
    throw new IllegalArgumentException("Unsupported proxy strategy '" + strategy + "'.");
  }

  public HttpProvider getProvider() {
    return provider;
  }

  public Response get(Request request) throws IOException, GeneralSecurityException {
    return provider.executeRequest(HttpConstants.GET, request);
  }

  public Response post(Request request) throws IOException, GeneralSecurityException {
    return provider.executeRequest(HttpConstants.POST, request);
  }

  public Response delete(Request request) throws IOException, GeneralSecurityException {
    return provider.executeRequest(HttpConstants.DELETE, request);
  }

}
