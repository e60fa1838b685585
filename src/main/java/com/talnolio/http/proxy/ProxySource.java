package com.talnolio.http.proxy;

import com.talnolio.javarebel.conf.RebelConf;

/**
 * Who connected (the agent or the IDE) to where (licensing, metrics, anything else): the preferences keep the proxy
 * each of them last used.
 */
public enum ProxySource {
  AGENT_LICENSING(Context.AGENT, Destination.LICENSING),
  IDE_LICENSING(Context.IDE, Destination.LICENSING),
  AGENT_MIXPANEL(Context.AGENT, Destination.MIXPANEL),
  IDE_MIXPANEL(Context.IDE, Destination.MIXPANEL),
  AGENT_GENERIC(Context.AGENT, Destination.GENERIC),
  IDE_GENERIC(Context.IDE, Destination.GENERIC);

  public enum Context {
    AGENT("agent"),
    IDE("ide");

    public final String metricsName;

    Context(String metricsName) {
      this.metricsName = metricsName;
    }
  }

  public enum Destination {
    LICENSING("licensing", "https://licensing-vendor.example/"),
    MIXPANEL("mixpanel", "https://api.mixpanel.com/"),
    GENERIC("generic", "https://vendor.example/");

    public final String metricsName;
    private final String defaultUrl;

    Destination(String metricsName, String defaultUrl) {
      this.metricsName = metricsName;
      this.defaultUrl = defaultUrl;
    }

    /** The address connections to this destination go to (the license server's when one is set). */
    public String getUrl() {
      if (this == LICENSING) {
        String licenseServer = RebelConf.getProperty("rebel.license.url");
        if (licenseServer != null && licenseServer.length() > 0) {
          return licenseServer;
        }
      }
      return defaultUrl;
    }
  }

  private final Context context;
  private final Destination destination;

  ProxySource(Context context, Destination destination) {
    this.context = context;
    this.destination = destination;
  }

  /** The preferences and stats key of the proxy type last used. */
  public String getMetricsName() {
    return "proxy." + context.metricsName + "-" + destination.metricsName;
  }

  /** The preferences key telling whether that proxy needed a password. */
  public String getMetricsPasswordName() {
    return getMetricsName() + ".has-password";
  }

  public static ProxySource getByContextAndDestination(Context context, Destination destination) {
    for (ProxySource source : values()) {
      if (source.context == context && source.destination == destination) {
        return source;
      }
    }
    return null;
  }
}
