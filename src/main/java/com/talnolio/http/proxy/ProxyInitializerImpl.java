/*
 * Creates proxy holders in the IDE context. The proxy provider is read from the client adapter's
 * settings on every create call, so each holder reflects the current settings.
 */
package com.talnolio.http.proxy;

import com.talnolio.http.ProxyProvider;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Default implementation for IDE.
 */
public class ProxyInitializerImpl implements ProxyInitializer {

  @Override
  public HttpProxyHolder create(ProxySource.Destination destination) {
    ProxyProvider proxyProvider = JRebelClientAdapter.getInstance().getClientSettings().getProxyProvider();
    return new HttpProxyHolder(destination, proxyProvider, ProxySource.Context.IDE);
  }

  @Override
  public String toString() {
    return "ProxyInitializerImpl{IDE instance}";
  }
}
