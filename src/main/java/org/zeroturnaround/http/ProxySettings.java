package org.zeroturnaround.http;

/**
 * An HTTP proxy to use for a connection; user and password are null when it needs no authentication.
 */
public class ProxySettings {

  public final String proxyHost;
  public final int proxyPort;
  public final String proxyUser;
  public final String proxyPassword;

  public ProxySettings(String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
  }

  @Override
  public String toString() {
    return proxyHost + ":" + proxyPort + (proxyUser != null ? " (user " + proxyUser + ")" : "");
  }
}
