/*
 * Proxy provider that reports no proxy for any destination and no credentials for any proxy,
 * returning null in both cases.
 */
package com.talnolio.http.proxy;

import com.talnolio.http.ProxyProvider;

import java.net.PasswordAuthentication;
import java.net.URI;

import org.zeroturnaround.bundled.org.apache.http.HttpHost;

public class NoProxyProvider implements ProxyProvider {

	@Override
	public HttpHost getProxyFor(URI destination) {
		return null;
	}

  @Override
  public PasswordAuthentication getAuthenticationFor(HttpHost proxy) {
    return null;
  }

  @Override
  public String toString() {
    return "NoProxyProvider - null";
  }
}
