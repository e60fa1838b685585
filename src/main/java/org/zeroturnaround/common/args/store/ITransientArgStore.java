package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.ArgChanges;

/**
 * One way (only read support plus previewing changes).
 * @param <T> raw/native type of underlying store
 */
public interface ITransientArgStore<T> extends IArgStore {
  /**
   * Returns the changed content without modifying the store.
   */
  T preview(ArgChanges changes);
}
