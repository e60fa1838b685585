/*
 * Supplies credentials for a proxy host, or null when it has none.
 */
package com.talnolio.http.proxy;

import java.net.PasswordAuthentication;

import javax.annotation.Nullable;

import org.zeroturnaround.bundled.org.apache.http.HttpHost;

public interface ProxyAuthProvider {

  @Nullable
  PasswordAuthentication getAuthenticationFor(HttpHost proxy);
}
