/*
 * Collects argument additions and removals in two separate lists, which are filled one at a time
 * or merged from other change sets and then read back in order.
 */
package org.zeroturnaround.common.args;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.common.Maybe;

public class ArgChanges {
  public final List<IArgument> additions = new ArrayList<IArgument>();
  public final List<IArgument> removals = new ArrayList<IArgument>();

  public ArgChanges() {
  }

  public boolean hasAdditions() {
    return !additions.isEmpty();
  }

  public static ArgChanges addOne(IArgument arg) {
    ArgChanges changes = new ArgChanges();
    changes.add(arg);
    return changes;
  }

  public static ArgChanges removeOne(IArgument arg) {
    ArgChanges changes = new ArgChanges();
    changes.remove(arg);
    return changes;
  }

  public void merge(ArgChanges that) {
    this.additions.addAll(that.additions);
    this.removals.addAll(that.removals);
  }

  public List<IArgument> all() {
    // Returns a new list with every removal before every addition; the stored lists are left
    // unchanged.
    List<IArgument> allChanges = new ArrayList<IArgument>(removals);
    allChanges.addAll(additions);
    return allChanges;
  }

  public void add(IArgument arg) {
    additions.add(arg);
  }

  public void remove(IArgument arg) {
    removals.add(arg);
  }

  public Maybe<IArgument> findAddition(IArgument target) {
    for (IArgument addition : additions) {
      // Each addition is rendered with the plain ID formatter and tested by the target, and the
      // first match is returned, or None if no addition matches.
      if (target.matches(addition.asString(ArgFormatter.ID))) {
        return Maybe.some(addition);
      }
    }
    return Maybe.none();
  }
}
