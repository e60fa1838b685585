/*
 * Lists the stages a nightly download passes through, each paired with a short human-readable
 * label that getDescription returns.
 */
package org.zeroturnaround.jrebel.client.nightly;

public enum NightlyDownloadState {

  NEW("Starting"),
  CHECKING_LATEST_VERSION("Checking for latest version"),
  DOWNLOADING("Downloading"),
  EXTRACTING("Extracting"),
  COMPLETE("Completed"),
  CANCELLED("Cancelled"),
  ERROR("Error");

  private final String description;

  private NightlyDownloadState(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

}
