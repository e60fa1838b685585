/*
 * Chooses an HTTP proxy for a URL from the standard JVM system properties http.proxyHost,
 * http.proxyPort, http.nonProxyHosts, http.proxyUser and http.proxyPassword. getProxyFor reads
 * them on every call and asks shouldProxy whether the URL's host is excluded. It returns
 * ProxySettings, or null when the connection should be direct.
 */
package org.zeroturnaround.http;

import java.net.URL;

public class JVMProxyProvider implements ProxyProvider {

  public JVMProxyProvider() {}

  @Override
  public ProxySettings getProxyFor(URL url) {
    String nonProxyHosts;
    String httpProxyHost;

    httpProxyHost =  System.getProperty("http.proxyHost");

    nonProxyHosts = System.getProperty("http.nonProxyHosts", "");

    boolean shouldProxy = shouldProxy(url.getHost(), httpProxyHost, nonProxyHosts);

    if (shouldProxy) {
      if (httpProxyHost == null || "".equals(httpProxyHost)) {
        return null;
      } else {
        int httpProxyPort;
        try {
          // A missing port defaults to 80, and a non-numeric value such as "abc" also falls back
          // to 80.
          httpProxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
        } catch (Exception e) {
          httpProxyPort = 80;
        }
        return new ProxySettings(httpProxyHost, httpProxyPort, System.getProperty("http.proxyUser"), System.getProperty("http.proxyPassword"));
      }
    }

    return null;
  }

  public static boolean shouldProxy(String host, String httpProxyHost, String nonProxyHostsString) {
    if (httpProxyHost == null) {
      return false;
    }

    // if no exclusions set then send everything to the proxy, i.e. always return true
    if ((nonProxyHostsString == null) || (nonProxyHostsString.length() == 0)) {
      return true;
    }
    // Patterns are separated by '|', so "localhost|*.lan" gives two patterns.
    String[] nonProxyHosts = nonProxyHostsString.split("\\|");
    return !arrayContains(nonProxyHosts, host);
  }

  public static boolean arrayContains(String[] nonProxyHosts, String host) {
    if ((nonProxyHosts == null) || (host == null)) {
      return false;
    }

    for (int i = 0; i < nonProxyHosts.length; i++) {
      String pattern = nonProxyHosts[i];
      // A pattern matches as '*' for any host, '*text*' for a substring, '*suffix', 'prefix*', or
      // an exact string. For example, '*.lan' matches 'db.lan' through the suffix rule. All
      // comparisons are case-sensitive.
      boolean matches = (pattern.equals("*"))
              || (pattern.startsWith("*") && pattern.endsWith("*") && host.indexOf(pattern.substring(1, pattern.length() - 1)) != -1)
              || (pattern.startsWith("*") && host.endsWith(pattern.substring(1)))
              || (pattern.endsWith("*") && host.startsWith(pattern.substring(0, pattern.length() - 1)))
              || pattern.equals(host);
      if (matches) {
        return true;
      }
    }

    return false;
  }
}
