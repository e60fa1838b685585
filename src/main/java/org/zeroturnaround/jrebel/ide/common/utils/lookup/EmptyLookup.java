/*
 * A Lookup that holds nothing: single lookups always return null, and collection lookups return an
 * immutable empty list.
 */
package org.zeroturnaround.jrebel.ide.common.utils.lookup;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmptyLookup implements Lookup {
  EmptyLookup() {
  }

  @Nullable public <T> T lookup(@NotNull Class<T> klazz) {
    return null;
  }

  @Nullable public <T> Collection<T> lookupAll(@NotNull Class<T> klazz) {
    return Collections.emptyList();
  }
}
