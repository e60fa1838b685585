/*
 * Previews edits to a command-line string. The string is parsed once in the constructor. Each
 * preview cuts the matched arguments out of a copy by their offsets, then prepends the additions.
 * Lookups scan the parsed arguments of the original text, never a preview, and rebuild each match
 * through the principal's fromString. The one-argument constructor uses quoted formatting with
 * property support off.
 */
package org.zeroturnaround.common.args.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.args.parser.ArgsParser;

public class StringArgStore implements ITransientArgStore<String> {
  private final String original;
  private final ArgsParser.ParsedArgs parsed;
  private final ArgFormatter formatter;
    
  public StringArgStore(String original) {
    this(original, ArgFormatter.QUOTED, false);
  }
  
  public StringArgStore(String original, ArgFormatter formatter, boolean propertySupport) {
    this.original = original;
    this.formatter = formatter;
    this.parsed = ArgsParser.parse(original, propertySupport);
  }
  
  public String preview(ArgChanges changes) {
    StringBuilder result = new StringBuilder(original);
    applyRemovals(changes, result);
    applyAdditions(changes, result);
    // Trimming clears whitespace left at either end, such as leading whitespace that belonged to
    // no parsed span.
    return result.toString().trim();
  }

  private void applyRemovals(ArgChanges changes, StringBuilder result) {
    List<IArgument> allChanges = changes.all();
    List<ArgsParser.ArgWithWhitespace> orderedRemovals = new ArrayList<ArgsParser.ArgWithWhitespace>();
    for (ArgsParser.ArgWithWhitespace exArg : parsed.args) {
      for (IArgument arg : allChanges) {
        // A parsed argument is queued once, at the first entry of changes.all() that matches it,
        // even if several match.
        if (arg.matches(exArg.value)) {
          orderedRemovals.add(exArg);
          break;
        }        
      }
    }
    // remove from the end so earlier offsets stay valid
    Collections.sort(orderedRemovals, new Comparator<ArgsParser.ArgWithWhitespace>() {
      public int compare(ArgsParser.ArgWithWhitespace o1, ArgsParser.ArgWithWhitespace o2) {
        return Integer.valueOf(o2.start).compareTo(o1.start);
      }
    });
    for (ArgsParser.ArgWithWhitespace removal : orderedRemovals) {
      // Each span includes the argument's trailing whitespace, so removing it leaves no doubled
      // gap.
      result.delete(removal.start, removal.end);
    }
  }
  
  private void applyAdditions(ArgChanges changes, StringBuilder result) {
    for (IArgument arg : changes.additions) {
      String rendered = arg.asString(formatter);
      if (result.length() > 0) {
        // Each addition goes to the front, so additions A then B on "x" give "B A x" with a space
        // separator; no separator is inserted into an empty result.
        result.insert(0, parsed.separator);
      }
      result.insert(0, rendered);
    }
  }

  public boolean contains(IArgument principal) {
    return findFirst(principal).isDefined();
  }
  
  public Maybe<IArgument> findFirst(IArgument principal) {
    for (ArgsParser.ArgWithWhitespace exArg : parsed.args) {
      if (principal.matches(exArg.value)) {
        // The stored value has its quotes already dropped by the parser, so fromString sees the
        // unquoted text.
        return Maybe.some(principal.fromString(exArg.value));
      }
    }
    return Maybe.none();
  }
  
  public List<IArgument> findAll(IArgument principal) {
    List<IArgument> foundArgs = new ArrayList<IArgument>();
    for (ArgsParser.ArgWithWhitespace exArg : parsed.args) {
      if (principal.matches(exArg.value)) {
        foundArgs.add(principal.fromString(exArg.value));
      }
    }
    return foundArgs;
  }
  
  public String original() {
    return original;
  }
}
