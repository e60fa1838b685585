package org.zeroturnaround.jrebel.client.update;

import org.jetbrains.annotations.Nullable;

/**
 * Where an IDE's plug-in learns the latest released version of itself (its update site, or the
 * version-info json read by {@link org.zeroturnaround.jrebel.ide.common.utils.update.LatestVersionJson}).
 */
public interface PluginLatestVersionProvider {

  /** @return the latest released plug-in version, null if it can't be told */
  @Nullable
  String getLatestVersion();
}
