package org.zeroturnaround.jrebel.client.bootstrap;

/**
 * Key of a generated bootstrap in the {@link BootstrapCache}: the JRebel implementation version and the
 * detailed version of the JVM it was generated for. {@link #toString()} is the key's form in the cache file.
 */
public class BootstrapKey {

  private final String implVersion;
  private final String javaVersion;

  public BootstrapKey(String implVersion, String javaVersion) {
    this.implVersion = implVersion;
    this.javaVersion = javaVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BootstrapKey that = (BootstrapKey) o;
    return implVersion.equals(that.implVersion) && javaVersion.equals(that.javaVersion);
  }

  @Override
  public int hashCode() {
    return 31 * implVersion.hashCode() + javaVersion.hashCode();
  }

  @Override
  public String toString() {
    return implVersion + "=" + javaVersion;
  }
}
