/*
 * Describes one detected container as an immutable value with public final fields. The
 * two-argument constructor leaves mainClass and mainJar null, so readers must allow for that.
 */
package org.zeroturnaround.javarebel.reporting.stats;

public class UsedContainer {

  public final String name;
  public final String version;
  public final String mainClass;
  public final String mainJar;

  public UsedContainer(String name, String version) {
    this.name = name;
    this.version = version;
    this.mainClass = null;
    this.mainJar = null;
  }

  public UsedContainer(String name, String version, String mainClass, String mainJar) {
    this.name = name;
    this.version = version;
    this.mainClass = mainClass;
    this.mainJar = mainJar;
  }
}
