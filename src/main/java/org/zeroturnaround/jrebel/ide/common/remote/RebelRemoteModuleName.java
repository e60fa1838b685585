/*
 * Chooses the name for a remote module: a Maven groupId.artifactId pair when both are known, else
 * the plain module name.
 */
package org.zeroturnaround.jrebel.ide.common.remote;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

public class RebelRemoteModuleName {

  /**
   * @deprecated use in explicit version
   * {@link org.zeroturnaround.jrebel.ide.common.utils.SystemUtils#ensurePathAndURLSafeName(String)}
   */
  @Deprecated
  public static String sanitizeName(String name) {
    return SystemUtils.ensurePathAndURLSafeName(name);
  }

  @NotNull
  public static String constructModuleName(@NotNull String moduleName, @Nullable String mavenGroupId, @Nullable String mavenArtifactId) {
    // Both coordinates are required; group "org.sample" with artifact "web" gives
    // "org.sample.web", while a null artifact falls back to moduleName.
    return mavenGroupId != null && mavenArtifactId != null ? mavenGroupId + "." + mavenArtifactId : moduleName;
  }

}
