/*
 * Read-only lookup of arguments in a store, matched against a principal argument.
 */
package org.zeroturnaround.common.args.store;

import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.IArgument;

public interface IArgStore {
  Maybe<IArgument> findFirst(IArgument principal);
  List<IArgument> findAll(IArgument principal);
  boolean contains(IArgument principal);
}
