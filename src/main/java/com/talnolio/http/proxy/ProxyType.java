package com.talnolio.http.proxy;

/**
 * The kind of proxy a connection went through, as recorded in the preferences and reported in the stats.
 */
public enum ProxyType {
  NONE("none"),
  HTTP("http"),
  HTTPS("https");

  private final String metricsName;

  ProxyType(String metricsName) {
    this.metricsName = metricsName;
  }

  public String getMetricsName() {
    return metricsName;
  }

  /** The stats key telling whether a proxy of this kind needed a password. */
  public String getMetricsPasswordName() {
    return "proxy." + metricsName + ".has-password";
  }

  /** @return the type recorded under the given name, null if none */
  public static ProxyType getProxyType(String metricsName) {
    for (ProxyType type : values()) {
      if (type.metricsName.equals(metricsName)) {
        return type;
      }
    }
    return null;
  }
}
