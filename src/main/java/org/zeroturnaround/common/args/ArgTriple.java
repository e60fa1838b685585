/*
 * A command-line argument made of a key, a separator and a typed ArgValue that decides how the
 * value is rendered and parsed. matches checks an input's prefix, and fromString splits the input
 * at the first separator and rebuilds the triple through withValue. withValue asks the current
 * value to parse the new text, so the existing value serves as a type template and must be set.
 * WithValuesMatchingRegex narrows matching to values that fit a regex and keeps that restriction
 * across withValue.
 */
package org.zeroturnaround.common.args;

import java.util.regex.Pattern;

import org.zeroturnaround.common.args.parser.ArgsParser;

public class ArgTriple<T> implements IArgument {
  public final String key;
  public final String separator;
  public final ArgValue<T> value;

  public ArgTriple(String key, String separator, ArgValue<T> value) {
    this.key = key;
    this.separator = separator;
    this.value = value;
  }

  /**
   * The unchecked cast stores a plain string value whatever T is declared as.
   */
  public ArgTriple(String key, String separator, String value) {
    this(key, separator, (ArgValue<T>) new ArgValueString(value));
  }

  /**
   * A missing value renders as an empty string instead of null.
   */
  public String getValue(ArgFormatter formatter) {
    return value != null ? value.asString(formatter) : "";
  }

  @Override
  public boolean matches(String argStr) {
    // Both the key and the separator must lead the input, so key "-Dx" with "=" matches "-Dx=1"
    // but not "-Dxy=1".
    return argStr.startsWith(key + separator);
  }

  @Override
  public String toString() {
    return "ArgTriple: " + asString(ArgFormatter.ID);
  }

  @Override
  public String asString(ArgFormatter formatter) {
    StringBuilder buf = new StringBuilder();
    buf.append(key);
    final String value = getValue(formatter);
    if (value != null) {
      buf.append(separator);
      buf.append(value);
    }
    return buf.toString();
  }

  @Override
  public ArgTriple<T> fromString(String arg) {
    if (arg.startsWith(key)) {
      // The limit of 2 splits only at the first separator, so "-Da=b=c" gives the value "b=c".
      // Quoting stops the separator from being read as a regex. Input without a separator passes a
      // null value on.
      String[] kv = arg.split(Pattern.quote(separator), 2);
      String value = kv.length == 2 ? kv[1] : null;
      return withValue(value != null ? ArgsParser.unquote(value) : null);
    } else {
      return null;
    }
  }

  public ArgTriple<T> withValue(String value) {
    if (this.value == null) {
      throw new IllegalStateException("Don't know the type of the argument triple value");
    }
    ArgValue<T> newValue = this.value.fromString(value);
    return new ArgTriple<T>(key, separator, newValue);
  }

  public ArgTriple<T> withValuesMatching(String regex) {
    return new WithValuesMatchingRegex<T>(this, regex);
  }

  public final class WithValuesMatchingRegex<T> extends ArgTriple<T> {
    private final ArgTriple<T> underlying;
    private final String regex;

    public WithValuesMatchingRegex(ArgTriple<T> that, String regex) {
      super(that.key, that.separator, that.value);
      this.underlying = that;
      this.regex = regex;
    }

    @Override
    public boolean matches(String argStr) {
      if (underlying.matches(argStr)) {
        // The whole text after the first separator must match the regex, because String.matches
        // anchors at both ends.
        String[] kv = argStr.split(Pattern.quote(separator), 2);
        if (kv.length == 2) {
          String v = kv[1];
          return v.matches(regex);
        }
      }
      return false;
    }

    @Override
    public String getValue(ArgFormatter formatter) {
      return underlying.getValue(formatter);
    }

    @Override
    public ArgTriple<T> withValue(String value) {
      // The parsed triple is wrapped again so that the regex restriction survives parsing.
      return new WithValuesMatchingRegex<T>(super.withValue(value), regex);
    }
  }
}
