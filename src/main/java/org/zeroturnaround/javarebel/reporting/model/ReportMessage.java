package org.zeroturnaround.javarebel.reporting.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Time;

/**
 * One usage event: its type, the license it describes and its properties. A property goes both to the
 * tracked event and to the user's profile (identify), unless added as track-only or identify-only.
 */
public class ReportMessage {

  private final MessageType type;
  private final Licensing.SDKLicenseInfo licenseInfo;
  private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
  private final Map<String, Object> trackOnly = new LinkedHashMap<String, Object>();
  private final Map<String, Object> identifyOnly = new LinkedHashMap<String, Object>();
  private String timestamp;

  public ReportMessage(MessageType type, Licensing.SDKLicenseInfo licenseInfo) {
    this.type = type;
    this.licenseInfo = licenseInfo;
    this.timestamp = MessageHelper.getTimestampFor(Time.date());
  }

  public MessageType getType() {
    return type;
  }

  public Licensing.SDKLicenseInfo getLicenseInfo() {
    return licenseInfo;
  }

  public boolean isEval() {
    return licenseInfo != null && licenseInfo.getLicenseType() == LicenseType.EVALUATION;
  }

  public ReportMessage add(String key, Object value) {
    properties.put(key, value);
    return this;
  }

  public ReportMessage addIfNotNull(String key, Object value) {
    return value == null ? this : add(key, value);
  }

  public ReportMessage addTrackOnly(String key, Object value) {
    trackOnly.put(key, value);
    return this;
  }

  /** A null value clears the property in the user's profile. */
  public ReportMessage addIdentifyOnly(String key, Object value) {
    identifyOnly.put(key, value);
    return this;
  }

  public ReportMessage remove(String key) {
    properties.remove(key);
    trackOnly.remove(key);
    identifyOnly.remove(key);
    return this;
  }

  public Map<String, Object> getProperties() {
    return Collections.unmodifiableMap(properties);
  }

  /** What the tracked event carries. */
  public Map<String, Object> getTrackProperties() {
    Map<String, Object> result = new LinkedHashMap<String, Object>(properties);
    result.putAll(trackOnly);
    return result;
  }

  /** What the user's profile gets. */
  public Map<String, Object> getIdentifyProperties() {
    Map<String, Object> result = new LinkedHashMap<String, Object>(properties);
    result.putAll(identifyOnly);
    return result;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  @Override
  public String toString() {
    return type + " " + getTrackProperties();
  }
}
