package com.talnolio.http.proxy;

import com.talnolio.http.PreferencesProxyProvider;
import com.talnolio.http.ProxyProvider;
import com.talnolio.http.proxy.impl.ProxyInitializerFactory;

import java.net.ProxySelector;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.bundled.org.apache.http.HttpHost;

/**
 * Provide a holder with a proxy instance for all destinations:
 * <ul>
 * <li>{@link ProxySource.Destination#LICENSING}
 * <li>{@link ProxySource.Destination#MIXPANEL}
 * <li>{@link ProxySource.Destination#GENERIC}
 * </ul>
 */
public final class HttpProxyHolder {

  private static final Logger log = LoggerFactory.getLogger(HttpProxyHolder.class);

  private final ProxySource.Destination destination;
  private final ProxyProvider proxy;
  private final ProxySource.Context source;

  public HttpProxyHolder(ProxySource.Destination destination, ProxyProvider proxy, ProxySource.Context source) {
    this.destination = destination;
    this.proxy = proxy;
    this.source = source;
  }


  private static final class InstanceHolder {
    private static final ProxyHolderInstances INSTANCE = createInstance();

    private static ProxyHolderInstances createInstance() {
      // initialize system proxy settings
      ProxySelector.getDefault();

      ProxyInitializer initializer = ProxyInitializerFactory.getInstance();
      log.info("Using initializer for proxy creations: {}", initializer);
      HttpProxyHolder licensing = initializer.create(ProxySource.Destination.LICENSING);
      HttpProxyHolder mixpanel = initializer.create(ProxySource.Destination.MIXPANEL);
      HttpProxyHolder generic = initializer.create(ProxySource.Destination.GENERIC);

      return new ProxyHolderInstances(licensing, mixpanel, generic);
    }
  }

  private static final class ProxyHolderInstances {
    private final HttpProxyHolder licensing;
    private final HttpProxyHolder mixpanel;
    private final HttpProxyHolder generic;

    ProxyHolderInstances(HttpProxyHolder licensing, HttpProxyHolder mixpanel, HttpProxyHolder generic) {
      this.licensing = licensing;
      this.mixpanel = mixpanel;
      this.generic = generic;
    }

    List<HttpProxyHolder> all() {
      return Arrays.asList(licensing, mixpanel, generic);
    }
  }

  /**
   * @return holder instance related to {@link ProxySource.Destination#LICENSING}
   * @see ProxySource.Destination
   */
  public static HttpProxyHolder getLicensingInstance() {
    return InstanceHolder.INSTANCE.licensing;
  }

  /**
   * @return holder instance related to {@link ProxySource.Destination#MIXPANEL}
   * @see ProxySource.Destination
   */
  public static HttpProxyHolder getMixpanelInstance() {
    return InstanceHolder.INSTANCE.mixpanel;
  }

  /**
   * @return holder instance related to {@link ProxySource.Destination#GENERIC}
   * @see ProxySource.Destination
   */
  public static HttpProxyHolder getGenericInstance() {
    return InstanceHolder.INSTANCE.generic;
  }

  /**
   * @return current proxy instance
   * @see ProxyProvider
   */
  public ProxyProvider getProxy() {
    return proxy;
  }

  /**
   * @return current proxy source
   * @see ProxySource
   */
  public ProxySource getSource() {
    return ProxySource.getByContextAndDestination(source, destination);
  }

  /**
   * Saves current proxy settings to preferences for all destinations:
   * <ul>
   * <li>{@link ProxySource.Destination#LICENSING}
   * <li>{@link ProxySource.Destination#MIXPANEL}
   * <li>{@link ProxySource.Destination#GENERIC}
   * </ul>
   */
  public static void triggerAllSave() {
    for (HttpProxyHolder proxy : InstanceHolder.INSTANCE.all()) {
      proxy.triggerSave();
    }
  }

  /**
   * Saves current proxy settings to preferences for current proxy destination
   */
  public void triggerSave() {
    String urlStr = destination.getUrl();
    log.debug("Trigger save proxy settings for {}", urlStr);
    if (urlStr == null || urlStr.isEmpty()) {
      log.debug("No {} URL - Disabled forwarding proxy properties!", destination.metricsName);
    } else {
      try {
          HttpHost server = proxy.getProxyFor(URI.create(urlStr));
          log.info("Save {} proxy settings from {} to preferences: {}", destination.metricsName, proxy.getClass(), server);
          PreferencesProxyProvider.saveProxySettings(server, destination);
      } catch (Exception e) {
        log.error("Error saving proxy settings to preferences", e);
      }
    }
  }

}
