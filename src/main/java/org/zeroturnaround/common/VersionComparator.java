/*
 * Orders version strings such as "6.2", "6.11" or "1.0-SNAPSHOT" by turning each into a list of
 * typed tokens and comparing the lists pairwise. parse cuts the string on dots and hyphens and
 * makes each piece a Number, the SNAPSHOT marker or Text; pieces that mix letters and digits are
 * split further at digit boundaries. The shorter list is padded with EMPTY. Tokens of different
 * kinds compare by a fixed type rank, and that rank decides how releases, snapshots and extra
 * parts sort.
 */
package org.zeroturnaround.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

class VersionComparator implements Comparator<String> {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(VersionComparator.class);

  private static final VersionComparator INSTANCE = new VersionComparator();

  public static VersionComparator getInstance() {
    return INSTANCE;
  }

  private VersionComparator() {
    // hide
  }

  /**
   * Compares two strings by parsing them as dotted whole numbers, eg. "6.1" (6 dot 1) is smaller then "6.2" (6 dot 2),
   * which is smaller then "6.11", etc.
   */
  public int compare(String v1, String v2) {
    return compare(parse(v1), parse(v2));
  }

  private static int compare(List<Token> l1, List<Token> l2) {
    Iterator<Token> it1 = l1.iterator();
    Iterator<Token> it2 = l2.iterator();
    while (true) {
      // Running out of tokens yields EMPTY instead of ending the loop. So "1.0" against "1.0.1"
      // compares EMPTY (rank 3) with Number (rank 5), and the longer version is greater.
      // "1.0-SNAPSHOT" against "1.0" compares SNAPSHOT (rank 2) with EMPTY, so the snapshot is
      // smaller.
      Token t1 = it1.hasNext() ? it1.next() : EMPTY;
      Token t2 = it2.hasNext() ? it2.next() : EMPTY;

      if (t1 == EMPTY && t2 == EMPTY) {
        return 0;
      }
      int result = t1.compareTo(t2);
      if (result != 0) {
        return result;
      }
    }
  }

  private static List<Token> parse(String version) {
    List<Token> result = new ArrayList<Token>();
    Scanner s = new Scanner(version).useDelimiter("[\\.-]");
    try {
      while (s.hasNext()) {
        parse(s.next(), result);
      }
    } finally {
      try {
        s.close();
      } catch (Exception ignore) {
      }
    }
    return result;
  }

  private static void parse(String str, List<Token> result) {
    parse(str, result, false);
  }

  private static void parse(String str, List<Token> result, boolean suffix) {
    if ("SNAPSHOT".equals(str)) {
      result.add(SNAPSHOT);
      return;
    }

    try {
      // An all-digit piece outside int range fails parseInt and ends up as a Text token rather
      // than a Number.
      int i = Integer.parseInt(str);
      result.add(new Number(i));
      return;
    } catch (NumberFormatException e) {
      log.debug("Invalid number: {}, message: {}", str, e.getMessage());
    }

    int i = getDigitIndex(str);
    if (i == -1) {
      if (suffix) {
        result.add(new Suffix(str));
      } else {
        result.add(new Text(str));
      }
    } else if (i != 0) {
      parse(str.substring(0, i), result);
      parse(str.substring(i), result);
    } else {
      // A piece starting with digits is split at its first non-digit, and the rest becomes a
      // Suffix when it holds no digits. So "2b" becomes Number 2 then Suffix b, which sorts after
      // plain "2" but before "2.1".
      int j = getNonDigitIndex(str);
      if (j == -1) {
        result.add(new Text(str));
      } else {
        parse(str.substring(0, j), result);
        parse(str.substring(j), result, true);
      }
    }
  }

  /**
   * Tokens of different kinds compare by getTypeIndex alone: Text 1, SNAPSHOT 2, EMPTY 3, Suffix
   * 4, Number 5. Subclasses override compareTo only to order two tokens of their own kind by
   * value.
   */
  private static abstract class Token implements Comparable<Token> {

    public int compareTo(@NotNull Token o) {
        return this.compare(this.getTypeIndex(), o.getTypeIndex());
    }

    protected int compare(int first, int second) {
      return Integer.valueOf(first).compareTo(Integer.valueOf(second));
    }

    protected abstract int getTypeIndex();

  }

  private static class Text extends Token {

    private final String value;

    private Text(String value) {
      this.value = value;
    }

    public int compareTo(@NotNull Token o) {
      if (o instanceof Text) {
        // Text values compare lexicographically and case-sensitively, so "Beta" sorts before
        // "alpha".
        return this.value.compareTo(((Text)o).value);
      }
      return super.compareTo(o);
    }

    @Override
    protected int getTypeIndex() {
      return 1;
    }

    @Override
    public String toString() {
      return "Text[" + value + "]";
    }
  }

  private static final Token SNAPSHOT = new Token() {

    @Override
    protected int getTypeIndex() {
      return 2;
    }

    @Override
    public String toString() {
      return "SNAPSHOT";
    }

  };

  private static final Token EMPTY = new Token() {

    @Override
    protected int getTypeIndex() {
      return 3;
    }

    @Override
    public String toString() {
      return "Empty";
    }

  };

  private static class Suffix extends Token {

    final private String value;

    Suffix(String value) {
      this.value = value;
    }

    public int compareTo(@NotNull Token o) {
      if (o instanceof Suffix) {
        return this.value.compareTo(((Suffix)o).value);
      }
      return super.compareTo(o);
    }

    @Override
    protected int getTypeIndex() {
      return 4;
    }

    @Override
    public String toString() {
      return "Suffix[" + value + "]";
    }
  }

  private static class Number extends Token {

    final private int value;

    Number(int value) {
      this.value = value;
    }

    public int compareTo(@NotNull Token o) {
      if (o instanceof Number) {
        // Numbers compare numerically, which puts 11 after 2 where a text comparison would not.
        return super.compare(this.value, ((Number)o).value);
      }
      return super.compareTo(o);
    }

    @Override
    protected int getTypeIndex() {
      return 5;
    }

    @Override
    public String toString() {
      return "Number[" + value + "]";
    }
  }

  private static int getDigitIndex(String str) {
    for (int i = 0; i < str.length(); i++) {
      if (Character.isDigit(str.charAt(i))) {
        return i;
      }
    }
    return -1;
  }

  private static int getNonDigitIndex(String str) {
    for (int i = 0; i < str.length(); i++) {
      if (!Character.isDigit(str.charAt(i))) {
        return i;
      }
    }
    return -1;
  }
}
