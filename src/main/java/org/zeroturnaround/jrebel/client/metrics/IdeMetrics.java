package org.zeroturnaround.jrebel.client.metrics;

import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.interceptors.ActivatedFilter;
import org.zeroturnaround.javarebel.reporting.interceptors.PIIConsentFilter;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadataBuilder;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**
 * Builds the IDE's metrics: messages describe the current license, the IDE and the agent the IDE uses; messages
 * of unlicensed users and personal (NPS, support) messages without consent are filtered out.
 */
public class IdeMetrics {

  public static synchronized void init() {
    if (IdeMetricsInstance.isSet()) {
      return;
    }
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    UserMetadata user = new UserMetadataBuilder()
        .setRebelUser(System.getProperty("user.name"))
        .setIde(settings.getIdeName())
        .setIdeProduct(settings.getProduct() == null ? "" : settings.getProduct().name())
        .setIdePluginVersion(settings.getIdePluginVersion())
        .build();
    JRebelMetadata rebel = new JRebelMetadata(settings.getCoreType() == null ? null : settings.getCoreType().name(),
        settings.getCoreVersion(), null, null);
    IdeMetricsInstance.setInstance(MetricsBuilder.getInstance(prefs, user, rebel,
            () -> JRebelLicensing.getInstance().getLicensingStatus().license, MetricsStatisticsProvider.getInstance())
        .addInterceptor(new ActivatedFilter())
        .addInterceptor(new PIIConsentFilter(prefs))
        .build());
  }
}
