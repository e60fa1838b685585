package com.talnolio.http;

import java.net.PasswordAuthentication;
import java.net.URI;

import org.zeroturnaround.bundled.org.apache.http.HttpHost;

/**
 * Tells which proxy a connection goes through and the credentials for it.
 */
public interface ProxyProvider {

  /** @return the proxy for connections to the destination, null to connect directly */
  HttpHost getProxyFor(URI destination);

  /** @return the user and password for the proxy, null if none are known */
  PasswordAuthentication getAuthenticationFor(HttpHost proxy);
}
