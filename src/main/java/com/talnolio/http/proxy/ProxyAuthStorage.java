/*
 * Receives the outcome of using credentials against a proxy, so they can be kept or discarded.
 */
package com.talnolio.http.proxy;

import java.net.PasswordAuthentication;

import org.zeroturnaround.bundled.org.apache.http.HttpHost;

public interface ProxyAuthStorage {

  void authSucceeded(HttpHost proxy, PasswordAuthentication auth);

  void authFailed(HttpHost proxy);
}
