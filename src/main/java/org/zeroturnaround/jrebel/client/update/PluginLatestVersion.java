package org.zeroturnaround.jrebel.client.update;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * The latest released version of the plug-in (the agent it embeds has the same version), asked once from the
 * IDE's provider.
 */
public class PluginLatestVersion {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PluginLatestVersion.class);

  private static volatile PluginLatestVersionProvider provider;
  private static volatile Version latestVersion;

  public static void init(PluginLatestVersionProvider latestVersionProvider) {
    provider = latestVersionProvider;
    latestVersion = null;
  }

  /** @return the latest released version, null if there is no provider or it could not tell */
  @Nullable
  public static Version findLatestVersion() {
    PluginLatestVersionProvider p = provider;
    if (latestVersion == null && p != null) {
      String version = p.getLatestVersion();
      log.debug("Latest plugin version: {}", version);
      if (Version.isValidVersionFormat(version)) {
        latestVersion = new Version(version);
      }
    }
    return latestVersion;
  }
}
