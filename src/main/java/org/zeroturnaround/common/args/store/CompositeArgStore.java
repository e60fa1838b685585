package org.zeroturnaround.common.args.store;

import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.IArgument;

/**
 * @param <U> the type of underlying transient store
 */
public abstract class CompositeArgStore<U> implements IArgStore {
  // must be non-final so subclasses can instantiate it themselves
  protected ITransientArgStore<U> original; 

  public CompositeArgStore(ITransientArgStore<U> original) {
    this.original = original;
  }

  public Maybe<IArgument> findFirst(IArgument principal) {
    return original.findFirst(principal);
  }

  public List<IArgument> findAll(IArgument principal) {
    return original.findAll(principal);
  }

  public boolean contains(IArgument principal) {
    return original.contains(principal);
  }

}
