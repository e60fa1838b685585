package org.zeroturnaround.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe list of listeners; {@link #getListeners()} may be iterated while listeners are added or removed.
 */
public class ListenerList<T> {

  private final List<T> listeners = new CopyOnWriteArrayList<T>();

  public void add(T listener) {
    listeners.add(listener);
  }

  public void remove(T listener) {
    listeners.remove(listener);
  }

  public List<T> getListeners() {
    return listeners;
  }
}
