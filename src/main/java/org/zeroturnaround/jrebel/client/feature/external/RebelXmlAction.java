/*
 * Enumerates conversion and status actions, each carrying a fixed lowercase hyphenated metric
 * name, and flags which ones send project counts.
 */
package org.zeroturnaround.jrebel.client.feature.external;

public enum RebelXmlAction {
  AUTOCONVERT("autoconvert"),
  AUTOCONVERT_UNDO("autoconvert-undo"),
  BULK_CONVERT_IDE("bulk-convert-ide"),
  BULK_CONVERT_EXTERNAL("bulk-convert-external"),
  MANUAL_CONVERT_IDE("manual-convert-ide"),
  MANUAL_CONVERT_EXTERNAL("manual-convert-external"),
  STATUS("status");

  private final String metricName;

  RebelXmlAction(String metricName) {
    this.metricName = metricName;
  }

  /**
   * True only for AUTOCONVERT and STATUS; the other five constants return false.
   */
  public boolean sendAvailableProjectCounts() {
    return this == AUTOCONVERT || this == STATUS;
  }

  public String getMetricName() {
    return metricName;
  }
}
