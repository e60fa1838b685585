/*
 * Typed lookup contract for fetching one instance of a type, or all of them.
 */
package org.zeroturnaround.jrebel.ide.common.utils.lookup;

import java.util.Collection;

public interface Lookup {
  <T> T lookup(Class<T> klazz);
  <T> Collection<T> lookupAll(Class<T> klazz);
}
