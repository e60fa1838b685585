/*
 * Stores that can also write argument changes back.
 */
package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.ArgChanges;

public interface IPersistentArgStore extends
    IArgStore {
  void apply(ArgChanges changes);
}
