/*
 * An agent path paired with a list of paths, rendered as "agent=path1", then the platform path
 * separator, then "path2" and so on, with each part formatted as a path. fromString reverses this
 * layout and unquotes each part.
 */
package org.zeroturnaround.common.args;

import java.io.File;

import org.zeroturnaround.bundled.org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.common.args.parser.ArgsParser;

class ArgValueAgentWithPaths extends ArgValue<Pair<String, String[]>> {
  private static final String OPTIONS_SEPARATOR = "=";
  private static final String pathSeparator = File.pathSeparator;

  ArgValueAgentWithPaths(String agentPath, String[] paths) {
    super(Pair.of(agentPath, paths));
  }

  @Override
  public String asString(ArgFormatter formatter) {
    StringBuilder buf = new StringBuilder();
    buf.append(formatter.formatPath(value.getLeft()));

    // With an empty list the "=" is left out, so only the formatted agent path remains.
    if (value.getRight().length > 0) {
      buf.append(OPTIONS_SEPARATOR);
      boolean first = true;
      for (String path: value.getRight()) {
        if (!first) {
          buf.append(pathSeparator);
        } else {
          first = false;
        }
        buf.append(formatter.formatPath(path));
      }
    }
    return buf.toString();
  }

  @Override
  public ArgValue<Pair<String, String[]>> fromString(String value) {
    // Only the first "=" splits, so everything after it forms the path list. On Unix,
    // "a.jar=/x:/y" gives the agent "a.jar" and the paths "/x" and "/y".
    String[] agentStr = value.split(OPTIONS_SEPARATOR, 2);
    String agentPath = ArgsParser.unquote(agentStr[0]);
    if (agentStr.length == 2) {
      String[] paths = agentStr[1].split(pathSeparator);
      for (int i = 0; i < paths.length; i++) {
        paths[i] = ArgsParser.unquote(paths[i]);
      }
      return new ArgValueAgentWithPaths(agentPath, paths);
    } else {
      return new ArgValueAgentWithPaths(agentPath, new String[0]);
    }
  }
}
