/*
 * Provides a Swing slider whose positions are a scale from TurnaroundTimeSliderOption rather than
 * raw seconds, so callers set and read durations in seconds while the slider moves on the scale.
 * It runs from scale position 1 to the position of 30 minutes, shows text labels at eight fixed
 * durations, and reports every change to its listener converted back to seconds.
 */
package org.zeroturnaround.jrebel.ide.common.ui.timesaved;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JSlider;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.options.TurnaroundTimeSliderOption;

public final class TimeSavedSlider extends JSlider {

  private static final int SLIDER_MIN = 1;
  /**
   * The upper end is the scale position of 1800 seconds, not 1800 itself.
   */
  private static final int SLIDER_MAX = TurnaroundTimeSliderOption.secondsToScale((int) TimeUnit.MINUTES.toSeconds(30));

  public TimeSavedSlider(@NotNull ChangeListener changeListener) {
    super(SLIDER_MIN, SLIDER_MAX, SLIDER_MIN);
    // setLabelTable takes a Dictionary, so the map is copied into a Hashtable.
    setLabelTable(new Hashtable<>(getSliderValuesMap()));
    // Tick spacings are in scale units, not seconds.
    setMajorTickSpacing(30);
    setMinorTickSpacing(2);
    setPaintTicks(true);
    setPaintLabels(true);
    addChangeListener(e -> changeListener.onValueChanged(fromScaleValue(getValue())));
  }

  public void setSeconds(int seconds) {
    setValue(toScaleValue(seconds));
  }

  public int getSeconds() {
    return fromScaleValue(getValue());
  }

  private Map<Integer, JLabel> getSliderValuesMap() {
    // Each duration gets a label at its own scale position, worded by
    // TurnaroundTimeSliderOption.asText.
    long[] times = {
      TimeUnit.SECONDS.toSeconds(1),
      TimeUnit.SECONDS.toSeconds(30),
      TimeUnit.MINUTES.toSeconds(1),
      TimeUnit.MINUTES.toSeconds(2),
      TimeUnit.MINUTES.toSeconds(3),
      TimeUnit.MINUTES.toSeconds(5),
      TimeUnit.MINUTES.toSeconds(15),
      TimeUnit.MINUTES.toSeconds(30)};

    Map<Integer, JLabel> map = new HashMap<>();
    for (long longTime : times) {
      // The narrowing cast is lossless because the largest entry is 1800 seconds.
      int time = (int) longTime;
      map.put(toScaleValue(time), new JLabel(TurnaroundTimeSliderOption.asText(time)));
    }
    return map;
  }

  private int toScaleValue(int seconds) {
    return TurnaroundTimeSliderOption.secondsToScale(seconds);
  }

  private int fromScaleValue(int scaleValue) {
    return TurnaroundTimeSliderOption.scaleToSeconds(scaleValue);
  }

  @FunctionalInterface
  public interface ChangeListener {
    void onValueChanged(int seconds);
  }
}
