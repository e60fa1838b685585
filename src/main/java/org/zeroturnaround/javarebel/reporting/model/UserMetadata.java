/*
 * Immutable holder for user and IDE details, set once through the constructor and read directly
 * from its public final fields; null arguments are stored as given.
 */
package org.zeroturnaround.javarebel.reporting.model;

/**
 * User specific metadata.
 */
public class UserMetadata {
  
  public final String rebelUser;
  
  public final String ide;
  
  public final String ideProduct;
  
  public final String ideVersion;
  
  public final String idePluginVersion;

  public UserMetadata(String rebelUser, String ide, String ideProduct, String ideVersion, String idePluginVersion) {
    this.rebelUser = rebelUser;
    this.ide = ide;
    this.ideProduct = ideProduct;
    this.ideVersion = ideVersion;
    this.idePluginVersion = idePluginVersion;
  }

}
