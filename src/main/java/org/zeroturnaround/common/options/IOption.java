/*
 * Contract for a typed setting with a current value, a default, and listeners told when the value
 * changes.
 */
package org.zeroturnaround.common.options;

public interface IOption<T> {

  public T getDefaultValue();

  public T getValue();

  public void setValue(T newValue);

  public boolean isDefault();

  public void addValueChangedListener(IValueChangedListener<T> listener);

  public void removeValueChangedListener(IValueChangedListener<T> listener);

  public T getValueOrDefault();
}
