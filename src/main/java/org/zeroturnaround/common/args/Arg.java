/*
 * Static factories that build command-line argument objects: single opaque tokens and key,
 * separator, value triples. File inputs become absolute paths wrapped in path-typed values, so a
 * formatter can render them as paths when the argument is printed. Properties and options become
 * "-D" triples joined by "=", with values taken from a Property or from an option's value or
 * default.
 */
package org.zeroturnaround.common.args;

import java.io.File;

import org.zeroturnaround.bundled.org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.jrebel.client.config.Property;

public class Arg {
  public static ArgOpaque simple(String value) {
    return new ArgOpaque(value);
  }

  public static ArgTriple<String> triple(String key, String sep, String value) {
    return new ArgTriple<String>(key, sep, value);
  }

  public static ArgTriple<String> tripleWithPath(String key, String sep, File value) {
    return new ArgTriple<String>(key, sep, new ArgValuePath(value.getAbsolutePath()));
  }

  /**
   * The first file becomes the agent path and every further file joins its path list. With no
   * extra files the list is empty.
   */
  public static ArgTriple<Pair<String, String[]>> agentWithPaths(String key, String sep, File value, File ... values) {
    String[] paths = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      paths[i] = values[i].getAbsolutePath();
    }
    return new ArgTriple<Pair<String, String[]>>(key, sep, new ArgValueAgentWithPaths(value.getAbsolutePath(), paths));
  }

  public static ArgTriple<String[]> tripleWithPaths(String key, String sep, File ... value) {
    String[] paths = new String[value.length];
    for (int i = 0; i < value.length; i++) {
      paths[i] = value[i].getAbsolutePath();
    }
    return new ArgTriple<String[]>(key, sep, new ArgValuePaths(paths));
  }

  /**
   * For example, key "a.b" and value "c" render as "-Da.b=c".
   */
  public static ArgTriple<String> property(String key, String value) {
    return new ArgTriple<String>("-D" + key, "=", value);
  }

  public static ArgTriple<String> propertyWithPath(String key, File value) {
    return new ArgTriple<String>("-D" + key, "=", new ArgValuePath(value.getAbsolutePath()));
  }

  public static ArgTriple<String> property(Property property) {
    return property(property.getKey(), property.getValue());
  }

  /**
   * The option's value, or its default when it has none, is kept as a plain string value, so no
   * path formatting is applied.
   */
  public static ArgTriple<String> option(Option<?> o) {
    return new ArgTriple<String>("-D" + o.getName(), "=", new ArgValueString(o.getValueOrDefaultAsString()));
  }

  /**
   * The value string is used as given rather than turned into an absolute path, but it is wrapped
   * as a path so the formatter's path rendering applies.
   */
  public static ArgTriple<String> optionWithPath(Option<File> o) {
    return new ArgTriple<String>("-D" + o.getName(), "=", new ArgValuePath(o.getValueOrDefaultAsString()));
  }
}
