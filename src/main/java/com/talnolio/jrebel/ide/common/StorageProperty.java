package com.talnolio.jrebel.ide.common;

/**
 * One typed value of an {@link IdeStorage}.
 */
public abstract class StorageProperty<T> {

  /** @return the stored value, or the default when it is not set */
  public abstract T get();

  public abstract void set(T value);
}
