/*
 * Collects five user and IDE descriptor strings through chainable setters, then builds a
 * UserMetadata from them.
 */
package org.zeroturnaround.javarebel.reporting.model;

public class UserMetadataBuilder {

  /**
   * Every field starts as an empty string, so a field that is never set reaches UserMetadata as ""
   * instead of null. A setter called with null still stores that null.
   */
  private String rebelUser = "";

  private String ide = "";

  private String ideProduct = "";

  private String ideVersion = "";
  
  private String idePluginVersion = "";
  
  public UserMetadataBuilder setRebelUser(String rebelUser) {
    this.rebelUser = rebelUser;
    return this;
  }

  public UserMetadataBuilder setIde(String ide) {
    this.ide = ide;
    return this;
  }

  public UserMetadataBuilder setIdeProduct(String ideProduct) {
    this.ideProduct = ideProduct;
    return this;
  }

  public UserMetadataBuilder setIdeVersion(String ideVersion) {
    this.ideVersion = ideVersion;
    return this;
  }

  public UserMetadataBuilder setIdePluginVersion(String idePluginVersion) {
    this.idePluginVersion = idePluginVersion;
    return this;
  }

  public UserMetadata build() {
    // Each call creates a new object from the current values, so the builder can be changed and
    // reused afterwards. The argument order must match the UserMetadata constructor.
    return new UserMetadata(rebelUser, ide, ideProduct, ideVersion, idePluginVersion);
  }

}
