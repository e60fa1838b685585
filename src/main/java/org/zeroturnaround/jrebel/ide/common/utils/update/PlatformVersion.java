package org.zeroturnaround.jrebel.ide.common.utils.update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This class represents an IDE version, it is constructed from String
 * "9.8.5" as input. It offers to return version list in such order:
 *
 * "9.8.5"
 * "9.8"
 * "9"
 */
public class PlatformVersion {
  private final List<String> parts;

  public PlatformVersion(@NotNull String version) {
    this.parts = Arrays.asList(version.split("\\."));
  }

  /**
  * Returns version list in order most specific first
  */
  public List<String> getMatchableVersions() {
    StringBuilder joined = new StringBuilder();
    List<String> matchable = new ArrayList<String>();
    for (int i = 0; i < 3; i++) {
      String part = getPart(i);
      if(part.isEmpty()) break;
      if(i != 0) joined.append(".");
      joined.append(part);

      matchable.add(joined.toString());
    }
    Collections.reverse(matchable);
    return matchable;
  }

  private String getPart(int i) {
    return (parts.size() > i) ? parts.get(i) : "";
  }



}
