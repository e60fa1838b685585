package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;

import java.util.ArrayList;
import java.util.List;

/**
 * What a project sends to the remote server: its id from rebel-remote.xml and the directories of rebel.xml.
 */
public class Configuration {

  private String remoteId;
  private List<Dir> classPaths = new ArrayList<Dir>();
  private List<Link> webPaths = new ArrayList<Link>();

  public String getRemoteId() {
    return remoteId;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
  }

  public List<Dir> getClassPaths() {
    return classPaths;
  }

  public void setClassPaths(List<Dir> classPaths) {
    this.classPaths = classPaths;
  }

  public List<Link> getWebPaths() {
    return webPaths;
  }

  public void setWebPaths(List<Link> webPaths) {
    this.webPaths = webPaths;
  }
}
