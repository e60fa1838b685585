package com.talnolio.jrebel.support.resource.virtual.pattern;

import java.util.regex.Pattern;

/**
 * Ant-style include/exclude patterns ({@code *}, {@code ?}, {@code **}) over '/'-separated relative paths.
 * A path matches when no include is given or one include matches, and no exclude matches.
 */
public class AntPathPattern {

  private final Pattern[] includes;
  private final Pattern[] excludes;

  public AntPathPattern(String[] includes, String[] excludes, boolean caseInsensitive) {
    this.includes = compile(includes, caseInsensitive);
    this.excludes = compile(excludes, caseInsensitive);
  }

  public boolean matches(String path) {
    boolean included = includes.length == 0;
    for (Pattern p : includes) {
      included |= p.matcher(path).matches();
    }
    for (Pattern p : excludes) {
      included &= !p.matcher(path).matches();
    }
    return included;
  }

  private static Pattern[] compile(String[] patterns, boolean caseInsensitive) {
    Pattern[] result = new Pattern[patterns.length];
    for (int i = 0; i < patterns.length; i++) {
      String ant = patterns[i].replace('\\', '/');
      if (ant.startsWith("/")) {
        ant = ant.substring(1);
      }
      if (ant.endsWith("/")) {
        ant += "**";
      }
      StringBuilder re = new StringBuilder();
      for (int c = 0; c < ant.length(); c++) {
        char ch = ant.charAt(c);
        if (ant.startsWith("**/", c)) {
          re.append("(?:.*/)?");
          c += 2;
        } else if (ant.startsWith("**", c)) {
          re.append(".*");
          c++;
        } else if (ch == '*') {
          re.append("[^/]*");
        } else if (ch == '?') {
          re.append("[^/]");
        } else {
          re.append(Pattern.quote(String.valueOf(ch)));
        }
      }
      result[i] = Pattern.compile(re.toString(), caseInsensitive ? Pattern.CASE_INSENSITIVE : 0);
    }
    return result;
  }
}
