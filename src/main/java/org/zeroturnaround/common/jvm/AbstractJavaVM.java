/*
 * Derives facts about a JVM from the version properties map that the implementing class supplies:
 * a vendor check, a detailed version string, and the feature version as an integer compared
 * against fixed thresholds. The version number is parsed once from the specification version and
 * cached. The bootstrap decision combines the IBM vendor check with the pre-5 version check.
 */
package org.zeroturnaround.common.jvm;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractJavaVM implements JavaVM {

  /**
   * Cache filled on the first getJavaVersionNumber call.
   */
  private Integer javaVersionNumber = null;

  /**
   * Whether or not javarebel bootstrap must be used for this JVM
   */
  @Override
  public boolean needsRebelBootstrap() {
    return isIBM() || !isJava5OrLater();
  }

  @Override
  @NotNull
  public String getDetailedVersion() {
    final Map<String, String> props = getVersionProperties();
    final String vmName = props.get(JVMUtil.JAVA_VM_NAME);
    final String vmVersion = props.get(JVMUtil.JAVA_VM_VERSION);
    final String vmInfo = props.get(JVMUtil.JAVA_VM_INFO);
    final String vmVendor = props.get(JVMUtil.JAVA_VM_VENDOR);
    final String osArch = props.get(JVMUtil.OS_ARCH);
    return JVMUtil.getDetailedJavaVersion(vmName, vmVersion, vmInfo, vmVendor, osArch);
  }

  @Override
  public boolean isIBM() {
    String vendor = getVersionProperties().get(JVMUtil.JAVA_VM_VENDOR);
    // Substring match on the vendor; a missing vendor counts as not IBM.
    return vendor != null && vendor.contains("IBM");
  }

  @Override
  public boolean isJava5OrLater() {
    return getJavaVersionNumber() >= 5;
  }

  @Override
  public boolean isJava6OrLater() {
    return getJavaVersionNumber() >= 6;
  }

  @Override
  public boolean isJava9OrLater() {
    return getJavaVersionNumber() >= 9;
  }

  @Override
  public boolean isJava11OrLater() {
    return getJavaVersionNumber() >= 11;
  }

  @Override
  public int getJavaVersionNumber() {
    if (javaVersionNumber == null) {
      javaVersionNumber = lookupJavaVersionNumber();
    }
    return javaVersionNumber;
  }

  private int lookupJavaVersionNumber() {
    String version = getVersionProperties().get(JVMUtil.JAVA_SPECIFICATION_VERSION);
    // Old-style "1.x" versions take the part after the first dot, so "1.8" gives 8; newer ones
    // parse directly, so "11" gives 11. Non-numeric text throws NumberFormatException.
    if (version.indexOf('.') != -1) {
      String minor = version.split("\\.")[1];
      return Integer.parseInt(minor);
    } else {
      return Integer.parseInt(version);
    }
  }

}
