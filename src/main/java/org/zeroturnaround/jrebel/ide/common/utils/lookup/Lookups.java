/*
 * Factory holding one shared empty lookup and building fixed lookups over given objects.
 */
package org.zeroturnaround.jrebel.ide.common.utils.lookup;

import org.jetbrains.annotations.NotNull;

public class Lookups {

  public static final Lookup EMPTY_LOOKUP = new EmptyLookup();

  private Lookups() {
  }

  @NotNull
  public static Lookup make(@NotNull Object... objects) {
    return new FixedLookup(objects);
  }
}
