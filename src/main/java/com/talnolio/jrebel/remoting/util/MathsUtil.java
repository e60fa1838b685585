package com.talnolio.jrebel.remoting.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MathsUtil {

  private MathsUtil() {
  }

  public static double getMean(List<Long> values) {
    double sum = 0;
    for (long v : values) {
      sum += v;
    }
    return values.isEmpty() ? 0 : sum / values.size();
  }

  public static double getMedian(List<Long> values) {
    if (values.isEmpty()) {
      return 0;
    }
    List<Long> sorted = new ArrayList<Long>(values);
    Collections.sort(sorted);
    int mid = sorted.size() / 2;
    return sorted.size() % 2 == 1 ? sorted.get(mid) : (sorted.get(mid - 1) + sorted.get(mid)) / 2D;
  }

  /** Population standard deviation. */
  public static double getStdDev(List<Long> values) {
    double mean = getMean(values);
    double sum = 0;
    for (long v : values) {
      sum += (v - mean) * (v - mean);
    }
    return values.isEmpty() ? 0 : Math.sqrt(sum / values.size());
  }

  /** Rounds to the nearest multiple of 100. */
  public static double roundTo100(double value) {
    return Math.round(value / 100D) * 100D;
  }
}
