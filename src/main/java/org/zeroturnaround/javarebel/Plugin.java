package org.zeroturnaround.javarebel;

/**
 * A JRebel plug-in: a jar whose manifest names its class in the JavaRebel-Plugin attribute.
 * The plug-in describes itself with these.
 */
public interface Plugin {

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();

  /**
   * Versions are plain strings; nothing here checks their format.
   */
  String getSupportedVersions();

  String getTestedVersions();
}
