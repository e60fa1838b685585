/*
 * Holds paths joined by the platform path separator, formatting each path with the given
 * formatter, and parses by splitting on that separator and unquoting each part.
 */
package org.zeroturnaround.common.args;

import java.io.File;

import org.zeroturnaround.common.args.parser.ArgsParser;

class ArgValuePaths extends ArgValue<String[]> {
  private static final String pathSeparator = File.pathSeparator;

  ArgValuePaths(String[] value) {
    super(value);
  }

  @Override
  public String asString(ArgFormatter formatter) {
    StringBuilder buf = new StringBuilder();
    for (String path: value) {
      // A separator goes only between entries, so a single path gets none and an empty array
      // renders as an empty string.
      if (buf.length() > 0) {
        buf.append(pathSeparator);
      }
      buf.append(formatter.formatPath(path));
    }
    return buf.toString();
  }

  @Override
  public ArgValue<String[]> fromString(String value) {
    String[] paths = value.split(pathSeparator);
    for (int i = 0; i < paths.length; i++) {
      paths[i] = ArgsParser.unquote(paths[i]);
    }
    return new ArgValuePaths(paths);
  }
}
