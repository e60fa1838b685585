package org.zeroturnaround.common;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A dotted version number such as 2024.1.2 or 7.0.0-SNAPSHOT, compared part by part.
 * A release orders after its own -SNAPSHOT/-M1 etc. pre-release.
 */
public class Version implements Comparable<Version> {

  public static final Version EMPTY = new Version("");

  private static final Pattern FORMAT = Pattern.compile("\\d+(\\.\\d+)*([-_.][A-Za-z0-9.-]+)?");

  private final String versionString;
  private final List<Integer> numbers = new ArrayList<Integer>();
  private final String qualifier;

  public Version(String versionString) {
    this.versionString = versionString == null ? "" : versionString.trim();
    int i = 0;
    String s = this.versionString;
    while (i < s.length()) {
      int start = i;
      while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
      if (i == start) break;
      numbers.add(Integer.parseInt(s.substring(start, i)));
      if (i < s.length() && s.charAt(i) == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
        i++;
      } else {
        break;
      }
    }
    String rest = s.substring(i);
    qualifier = rest.isEmpty() ? "" : rest.substring(1);
  }

  public static boolean isValidVersionFormat(String version) {
    return version != null && FORMAT.matcher(version.trim()).matches();
  }

  public boolean isSnapshot() {
    return qualifier.toUpperCase().contains("SNAPSHOT");
  }

  public boolean isAfter(Version other) {
    return compareTo(other) > 0;
  }

  public boolean isBefore(Version other) {
    return compareTo(other) < 0;
  }

  public int compareTo(Version other) {
    int n = Math.max(numbers.size(), other.numbers.size());
    for (int i = 0; i < n; i++) {
      int a = i < numbers.size() ? numbers.get(i) : 0;
      int b = i < other.numbers.size() ? other.numbers.get(i) : 0;
      if (a != b) return a < b ? -1 : 1;
    }
    if (qualifier.isEmpty() != other.qualifier.isEmpty()) {
      return qualifier.isEmpty() ? 1 : -1;
    }
    return qualifier.compareTo(other.qualifier);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Version && compareTo((Version) o) == 0;
  }

  @Override
  public int hashCode() {
    int h = qualifier.hashCode();
    int last = numbers.size();
    while (last > 0 && numbers.get(last - 1) == 0) last--;
    for (int i = 0; i < last; i++) h = 31 * h + numbers.get(i);
    return h;
  }

  @Override
  public String toString() {
    return versionString;
  }
}
