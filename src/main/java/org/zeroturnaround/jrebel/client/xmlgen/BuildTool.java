package org.zeroturnaround.jrebel.client.xmlgen;

/**
 * The build tool whose plug-in generates a module's rebel.xml (external rebel.xml generation).
 */
public enum BuildTool {
  /**
   * Plain constants with no data; callers compare them directly.
   */
  MAVEN,
  GRADLE
}
