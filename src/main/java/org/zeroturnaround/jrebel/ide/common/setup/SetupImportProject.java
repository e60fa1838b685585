/*
 * Immutable value describing one project entry for a setup import: its name, whether to enable the
 * agent and remote server support, whether to overwrite the two XML config files, and an optional
 * custom configuration file location. Importers receive lists of these, while the
 * imported-projects cache keeps only the name. equals and hashCode cover all seven fields, so two
 * entries with the same name but different flags are distinct values.
 */
package org.zeroturnaround.jrebel.ide.common.setup;

public class SetupImportProject {
  private final String name;
  private final boolean enableJRebel;
  private final boolean enableRemoteServerSupport;
  private final boolean overwriteRebelXml;
  private final boolean overwriteRebelRemoteXml;
  private final boolean overrideConfigurationFileLocation;
  /**
   * May be null; equals, hashCode and toString all accept null here.
   */
  private final String configurationFileLocation;


  /**
   * No validation is done: name and location may be null, and the flag and location are stored
   * independently of each other.
   */
  public SetupImportProject(String name, boolean enableJRebel, boolean enableRemoteServerSupport, boolean overwriteRebelXml,
                            boolean overwriteRebelRemoteXml, boolean overrideConfigurationFileLocation, String configurationFileLocation) {
    this.name = name;
    this.enableJRebel = enableJRebel;
    this.enableRemoteServerSupport = enableRemoteServerSupport;
    this.overwriteRebelXml = overwriteRebelXml;
    this.overwriteRebelRemoteXml = overwriteRebelRemoteXml;
    this.overrideConfigurationFileLocation = overrideConfigurationFileLocation;
    this.configurationFileLocation = configurationFileLocation;
  }

  public String getName() {
    return name;
  }

  public boolean isEnableJRebel() {
    return enableJRebel;
  }

  public boolean isEnableRemoteServerSupport() {
    return enableRemoteServerSupport;
  }

  public boolean isOverwriteRebelXml() {
    return overwriteRebelXml;
  }

  public boolean isOverwriteRebelRemoteXml() {
    return overwriteRebelRemoteXml;
  }

  public boolean isOverrideConfigurationFileLocation() {
    return overrideConfigurationFileLocation;
  }

  public String getConfigurationFileLocation() {
    return configurationFileLocation;
  }



  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // getClass rather than instanceof, so a subclass instance never equals a base instance.
    if (o == null || getClass() != o.getClass()) return false;

    SetupImportProject that = (SetupImportProject)o;

    if (enableJRebel != that.enableJRebel) return false;
    if (enableRemoteServerSupport != that.enableRemoteServerSupport) return false;
    if (overwriteRebelXml != that.overwriteRebelXml) return false;
    if (overwriteRebelRemoteXml != that.overwriteRebelRemoteXml) return false;
    if (overrideConfigurationFileLocation != that.overrideConfigurationFileLocation) return false;
    // Two null names match; null against a non-null name does not.
    if (name != null ? !name.equals(that.name) : that.name != null) return false;
    return configurationFileLocation != null ? configurationFileLocation.equals(that.configurationFileLocation) : that.configurationFileLocation == null;
  }

  @Override
  public int hashCode() {
    // Folds fields with multiplier 31, a null string adding 0 and each boolean 1 or 0; e.g. null
    // name and location with only enableJRebel true gives 1, 31, 961, 29791, 923521, then
    // 28629151.
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + (enableJRebel ? 1 : 0);
    result = 31 * result + (enableRemoteServerSupport ? 1 : 0);
    result = 31 * result + (overwriteRebelXml ? 1 : 0);
    result = 31 * result + (overwriteRebelRemoteXml ? 1 : 0);
    result = 31 * result + (overrideConfigurationFileLocation ? 1 : 0);
    result = 31 * result + (configurationFileLocation != null ? configurationFileLocation.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Strings are wrapped in single quotes and a null string prints as 'null'; booleans print
    // bare.
    return "SetupImportProject{" +
        "name='" + name + '\'' +
        ", enableJRebel=" + enableJRebel +
        ", enableRemoteServerSupport=" + enableRemoteServerSupport +
        ", overwriteRebelXml=" + overwriteRebelXml +
        ", overwriteRebelRemoteXml=" + overwriteRebelRemoteXml +
        ", overrideConfigurationFileLocation=" + overrideConfigurationFileLocation +
        ", configurationFileLocation='" + configurationFileLocation + '\'' +
        '}';
  }

}
