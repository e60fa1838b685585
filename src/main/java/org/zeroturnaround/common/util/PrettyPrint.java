package org.zeroturnaround.common.util;

public final class PrettyPrint {

  /**
   * Pretty print duration in milliseconds.
   * 
   *  @param ms Duration in milliseconds.
   *  @return Time in the form: 0d1h2m3.004s
   */
  public static String duration(long ms) {
    // Each unit is truncated, and the next one is taken modulo its range. For example, 93784005
    // gives 1d2h3m4.005s.
    long s = ms/1000;
    long m = s/60;
    long h = m/60;
    long d = h/24;

    return new StringBuilder(32)
      .append(d).append('d')
      .append(h%24).append('h')
      .append(m%60).append('m')
      .append(s%60).append('.')
      .append(String.format("%03d", ms%1000)).append('s')
      .toString();
  }

}
