package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.support.resource.virtual.pattern.AntPathPattern;

import java.io.File;

/**
 * A directory of rebel.xml: its files go to the server as the given resource type, under the link path.
 */
public class Dir {

  private final File file;
  private final AntPathPattern pattern;
  private final String relativePath;
  private final ResType resType;
  private final String linkPath;

  public Dir(File file, AntPathPattern pattern, String relativePath, ResType resType, String linkPath) {
    this.file = file;
    this.pattern = pattern;
    this.relativePath = relativePath;
    this.resType = resType;
    this.linkPath = linkPath;
  }

  public File getFile() {
    return file;
  }

  public String getAbsolutePath() {
    return file.getAbsolutePath();
  }

  public AntPathPattern getPattern() {
    return pattern;
  }

  public ResType getResType() {
    return resType;
  }

  public String getLinkPath() {
    return linkPath;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Dir && file.equals(((Dir) obj).file) && linkPath.equals(((Dir) obj).linkPath);
  }

  @Override
  public int hashCode() {
    return file.hashCode();
  }

  @Override
  public String toString() {
    return resType + " " + relativePath;
  }
}
