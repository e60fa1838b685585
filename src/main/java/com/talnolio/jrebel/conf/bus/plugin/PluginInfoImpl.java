package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

import java.io.Serializable;

public class PluginInfoImpl implements PluginInfo, Serializable {

  private static final long serialVersionUID = 1L;

  private String jarName;
  private String className;
  private String id;
  private String name;
  private String description;
  private String author;
  private String website;
  private String supportedVersions;
  private String testedVersions;
  private Item category = PluginCategory.DEFAULT;
  private boolean enabledByDefault = true;
  private boolean corePlugin;

  public String getJarName() {
    return jarName;
  }

  public void setJarName(String jarName) {
    this.jarName = jarName;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public void setWebsite(String website) {
    this.website = website;
  }

  public String getSupportedVersions() {
    return supportedVersions;
  }

  public void setSupportedVersions(String supportedVersions) {
    this.supportedVersions = supportedVersions;
  }

  public String getTestedVersions() {
    return testedVersions;
  }

  public void setTestedVersions(String testedVersions) {
    this.testedVersions = testedVersions;
  }

  public Item getCategory() {
    return category;
  }

  public void setCategory(Item category) {
    this.category = category;
  }

  public void setEnabledByDefault(boolean enabledByDefault) {
    this.enabledByDefault = enabledByDefault;
  }

  public boolean isCorePlugin() {
    return corePlugin;
  }

  public void setCorePlugin(boolean corePlugin) {
    this.corePlugin = corePlugin;
  }
}
