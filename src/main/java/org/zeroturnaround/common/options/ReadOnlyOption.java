/*
 * Fixed-value option whose value cannot be changed through the IOption interface; only code
 * holding the concrete type can replace it with forceSetValue. It reports itself as always default
 * and treats its current value as its default too.
 */
package org.zeroturnaround.common.options;

import org.zeroturnaround.common.ListenerList;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class ReadOnlyOption<T> implements IOption<T> {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ReadOnlyOption.class);

  private T value;

  private ListenerList<IValueChangedListener<T>> listeners = new ListenerList<>();

  public ReadOnlyOption(T value) {
    this.value = value;
  }

  @Override
  public T getValue() {
    return value;
  }

  @Override
  public T getValueOrDefault() {
    return value;
  }

  @Override
  public void setValue(T value) {
    throw new UnsupportedOperationException();
  }

  /**
   * Unlike Option.setValue, notifies listeners on every call, even when the new value equals the
   * old one; a listener exception is logged and the rest still run.
   */
  public void forceSetValue(T value) {
    this.value = value;
    notifyListeners();
  }

  @Override
  public boolean isDefault() {
    return true;
  }

  @Override
  public T getDefaultValue() {
    return value;
  }

  @Override
  public void addValueChangedListener(IValueChangedListener<T> listener) {
    listeners.add(listener);
  }

  @Override
  public void removeValueChangedListener(IValueChangedListener<T> listener) {
    listeners.remove(listener);
  }

  public void notifyListeners() {
    for (IValueChangedListener<T> listener : listeners.getListeners()) {
      try {
        listener.valueChanged(this);
      }
      catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
  }

}
