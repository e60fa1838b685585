/*
 * Presents another option through a two-way conversion: reads pass the underlying value through
 * apply, writes pass through unapply, and the wrapper keeps no value of its own. The constructor
 * subscribes it to the underlying option, so every change there is re-announced to this wrapper's
 * listeners with the wrapper itself as the source.
 */
package org.zeroturnaround.common.options;

import org.zeroturnaround.common.ListenerList;

public abstract class ComputedOption<A, B> implements IOption<A>, IValueChangedListener<B> {

  private IOption<B> underlying;
  private ListenerList<IValueChangedListener<A>> listeners = new ListenerList<>();

  public ComputedOption(IOption<B> underlying) {
    this.underlying = underlying;
    underlying.addValueChangedListener(this);
  }

  public abstract A apply(B value);

  public abstract B unapply(A value);

  @Override
  public A getDefaultValue() {
    return apply(underlying.getDefaultValue());
  }

  @Override
  public A getValue() {
    return apply(underlying.getValue());
  }

  @Override
  public A getValueOrDefault() {
    A value = getValue();
    return (value != null) ? value : getDefaultValue();
  }

  @Override
  public void setValue(A value) {
    underlying.setValue(unapply(value));
  }

  @Override
  public boolean isDefault() {
    return underlying.isDefault();
  }

  @Override
  public void addValueChangedListener(IValueChangedListener<A> listener) {
    listeners.add(listener);
  }

  @Override
  public void removeValueChangedListener(IValueChangedListener<A> listener) {
    listeners.remove(listener);
  }

  @Override
  public void valueChanged(IOption<B> option) {
    for (IValueChangedListener<A> listener : listeners.getListeners()) {
      listener.valueChanged(this);
    }
  }

}
