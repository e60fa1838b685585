/*
 * Base for named, typed settings that keep a current value beside a fixed default and persist to a
 * Properties object. Static factories build the concrete kinds with the value starting equal to
 * the default, so a fresh option reports isDefault. setValue fires listeners only on a real
 * change, and saveIn writes the key only when the value differs from the default or writeDefault
 * is set, otherwise removing it.
 */
package org.zeroturnaround.common.options;

import java.io.File;
import java.util.Properties;

import org.zeroturnaround.common.ListenerList;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class Option<T> implements IOption<T> {

  protected static final Log log = JRebelClientAdapter.getInstance().getLogger(Option.class);

  private T value;
  protected final String name;
  private final T defaultValue;
  private boolean writeDefault = false;

  private ListenerList<IValueChangedListener<T>> listeners = new ListenerList<>();

  protected Option(String name, T value, T defaultValue) {
    this.name = name;
    this.value = value;
    this.defaultValue = defaultValue;
  }

  public static Option<Boolean> boolWithDefault(String name, Boolean defaultValue) {
    return new BooleanOption(name, defaultValue, defaultValue);
  }

  public static Option<Integer> intWithDefault(String name, Integer defaultValue) {
    return new IntegerOption(name, defaultValue, defaultValue);
  }

  public static Option<String> stringWithDefault(String name, String defaultValue) {
    return new StringOption(name, defaultValue, defaultValue);
  }

  /**
   * Value and default both start null, so saving removes the key until a value is set.
   */
  public static Option<File> file(String name) {
    return new FileOption(name, null, null);
  }

  public static Option<File> fileWithDefault(String name, File defaultValue) {
    return new FileOption(name, defaultValue, defaultValue);
  }

  /**
   * Variant whose saveIn always writes the key, falling back to the default's path when the value
   * is default or null; the default must therefore be non-null.
   */
  public static Option<File> fileWithDefaultForceSave(String name, File defaultValue) {
    return new FileOption(name, defaultValue, defaultValue) {
      @Override
      public void saveIn(Properties props) {
        if (isDefault() || getValue() == null) {
          props.put(name, getDefaultValue().toString());
        }
        else {
          props.put(name, getValue().toString());
        }
      }
    };
  }

  public static <T> ReadOnlyOption<T> readOnly(T value) {
    return new ReadOnlyOption<T>(value);
  }

  @Override
  public boolean isDefault() {
    // Two nulls count as default; a null value with a non-null default does not.
    return (value == null && defaultValue == null) || (value != null && value.equals(defaultValue));
  }

  @Override
  public T getValue() {
    return value;
  }

  @Override
  public T getValueOrDefault() {
    return value != null ? value : defaultValue;
  }

  public void setWriteDefault(boolean writeDefault) {
    this.writeDefault = writeDefault;
  }

  public boolean getWriteDefault() {
    return this.writeDefault;
  }

  public String getValueOrDefaultAsString() {
    T val = getValueOrDefault();
    return val == null ? null : val.toString();
  }

  @Override
  public void setValue(T value) {
    T oldValue = this.value;
    this.value = value;
    // Null-aware comparison: setting "a" over "a" notifies nobody, while null over "a" or "a" over
    // null does.
    if ((oldValue == null && value != null) || (oldValue != null && !oldValue.equals(value))) {
      notifyListeners();
    }
  }

  public String getName() {
    return name;
  }

  @Override
  public T getDefaultValue() {
    return defaultValue;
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
      // Each listener's exception is logged so the remaining listeners still run.
      try {
        listener.valueChanged(this);
      }
      catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
  }

  public abstract void loadFrom(Properties props);

  public void saveIn(Properties props) {
    // A null value with writeDefault set also removes the key, since there is no text to store.
    if (writeDefault || !isDefault()) {
      if (value == null) props.remove(name);
      else props.put(name, value.toString());
    }
    else {
      props.remove(name);
    }
  }

}
