/*
 * A Lookup over objects fixed at construction, where each query scans them in order and matches by
 * assignability to the requested type.
 */
package org.zeroturnaround.jrebel.ide.common.utils.lookup;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FixedLookup implements Lookup {
  private final Object[] array;

  FixedLookup(@NotNull Object... objects) {
    // Cloning the array means later changes to the caller's array do not alter this lookup.
    array = objects.clone();
  }

  @Nullable public <T> T lookup(@NotNull Class<T> klazz) {
    T result = null;
    for (Object obj : array) {
      // Subtypes match too, so asking for Number finds an Integer, and the earliest match wins.
      if (klazz.isAssignableFrom(obj.getClass())) {
        result = klazz.cast(obj);
        break;
      }
    }
    return result;
  }

  @Nullable public <T> Collection<T> lookupAll(@NotNull Class<T> klazz) {
    Collection<T> result = new ArrayList<T>();
    for (Object obj : array) {
      if (klazz.isAssignableFrom(obj.getClass())) {
        result.add(klazz.cast(obj));
      }
    }
    return result;
  }
}
