/*
 * Reduces raw environment strings to coarser values for reporting: IDE names are lowercased and
 * folded through a fixed alias table, and Java version strings are cut down to their major number.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatisticsNormalizationUtil {

  private static final Map<String, String> ideNameNormalizationMap = new HashMap<String, String>();

  static {
    ideNameNormalizationMap.put("intellij10", "intellij");
    ideNameNormalizationMap.put("intellij12", "intellij");
    ideNameNormalizationMap.put("intellij13", "intellij");
    ideNameNormalizationMap.put("intellij14", "intellij");
    ideNameNormalizationMap.put("idea", "intellij");
  }

  /**
   * Normalize IDE names for reporting.
   *
   * @param ideName IDE name to normalize.
   * @return Normalized IDE name.
   */
  public static String normalizeIdeName(String ideName) {
    if (ideName == null) {
      return null;
    }
    ideName = ideName.toLowerCase();
    String result = ideNameNormalizationMap.get(ideName);
    if (result == null) {
      result = ideName;
    }
    return result;
  }

  public static String normalizeJavaMajor(String v) {
    if (v == null)
      return "null";
    if (v.startsWith("1.")) {
      // For the legacy "1.x.y" form the major is the second number, so "1.8.0_202" gives "8"; a
      // bare "1.8" lacks a third number, fails here and falls through to the generic pattern,
      // giving "1".
      Matcher m = Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)[^0-9]*.*").matcher(v);
      if (m.matches() && !isNullOrEmpty(m.group(2)))
        return m.group(2);
    }
    // Otherwise the leading digits are taken, so "11.0.2" gives "11"; input that does not start
    // with a digit is returned unchanged.
    Matcher m = Pattern.compile("([0-9]+)[^0-9]*.*").matcher(v);
    if (m.matches() && !isNullOrEmpty(m.group(1)))
      return m.group(1);
    return v;
  }

  private static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }
}
