/*
 * Previews edits to an argument list held as separate strings. The original list is copied, and
 * elements matched by any change are removed from the copy. Each addition is then rendered with
 * the formatter and inserted at index 0. The original list is left as is, and lookups scan it
 * rather than a preview.
 */
package org.zeroturnaround.common.args.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;

public class StringListArgStore implements ITransientArgStore<List<String>> {
  private final List<String> original;
  private final ArgFormatter formatter;

  public StringListArgStore(List<String> original, ArgFormatter formatter) {
    this.original = original;
    this.formatter = formatter;
  }

  public List<String> preview(ArgChanges changes) {
    List<String> result = new ArrayList<String>(original);
    applyRemovals(changes, result);
    applyAdditions(changes, result);
    return result;
  }

  private void applyRemovals(ArgChanges changes, List<String> result) {
    List<IArgument> allChanges = changes.all();

    // Removing through the iterator lets the list shrink while it is being walked.
    for (Iterator<String> iter = result.iterator(); iter.hasNext(); ) {
      String next = iter.next();

      if (argumentIsChanged(allChanges, next)) {
        iter.remove();
      }
    }
  }

  /**
   * Returns on the first matching change, so one match is enough to drop the element.
   */
  private boolean argumentIsChanged(List<IArgument> allChanges, String originalArgument) {
    for (IArgument arg : allChanges) {
      if (arg.matches(originalArgument)) {
        return true;
      }
    }

    return false;
  }

  private void applyAdditions(ArgChanges changes, List<String> result) {
    for (IArgument arg : changes.additions) {
      // Inserting at index 0 reverses the additions: A then B on [x] gives [B, A, x].
      result.add(0, arg.asString(formatter));
    }
  }

  public boolean contains(IArgument principal) {
    return findFirst(principal).isDefined();
  }

  public Maybe<IArgument> findFirst(IArgument principal) {
    for (String arg : original) {
      if (principal.matches(arg)) {
        return Maybe.some(principal.fromString(arg));
      }
    }

    return Maybe.none();
  }

  public List<IArgument> findAll(IArgument principal) {
    List<IArgument> foundArgs = new ArrayList<IArgument>();

    for (String arg : original) {
      if (principal.matches(arg)) {
        foundArgs.add(principal.fromString(arg));
      }
    }

    return foundArgs;
  }
}
