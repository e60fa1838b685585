/*
 * Callback receiving the option whose value changed, not the value itself.
 */
package org.zeroturnaround.common.options;

public interface IValueChangedListener<T> {

  public void valueChanged(IOption<T> option);
}
