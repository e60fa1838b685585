/*
 * Supplies proxy settings for a URL; JVMProxyProvider returns null for no proxy.
 */
package org.zeroturnaround.http;

import java.net.URL;

public interface ProxyProvider {
  public ProxySettings getProxyFor(URL url);
}
