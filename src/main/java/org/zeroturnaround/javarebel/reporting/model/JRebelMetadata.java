/*
 * Holds four runtime descriptor strings in public final fields that cannot change after
 * construction.
 */
package org.zeroturnaround.javarebel.reporting.model;

/**
 * JRebel metadata.
 */
public class JRebelMetadata {

  public final String core;

  public final String version;

  public final String buildCommitId;
  
  public final String logLevel;

  public JRebelMetadata() {
    // All four fields stay null when this constructor is used.
    this(null, null, null, null);
  }
  
  public JRebelMetadata(String core, String version, String buildCommitId, String logLevel) {
    this.core = core;
    this.version = version;
    this.buildCommitId = buildCommitId;
    this.logLevel = logLevel;
  }

}
