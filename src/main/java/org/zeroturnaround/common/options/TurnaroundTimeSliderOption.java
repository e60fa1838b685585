/*
 * Maps a turnaround time in seconds onto a slider scale topping out at 240 and back, with finer
 * steps for short times and coarser ones up to an hour, and formats seconds as text. As a computed
 * option, the slider reads scale positions while the underlying option stores seconds.
 */
package org.zeroturnaround.common.options;

public class TurnaroundTimeSliderOption extends ComputedOption<Integer, Integer> {

  public static final int MAX_VALUE = 240;

  public TurnaroundTimeSliderOption(IOption<Integer> underlying) {
    super(underlying);
  }

  @Override
  public Integer apply(Integer value) {
    return secondsToScale(value);
  }

  @Override
  public Integer unapply(Integer value) {
    return scaleToSeconds(value);
  }

  /**
   * Builds hours, minutes and seconds parts, skipping zero parts: 3725 gives "1h 2min 5s", 120
   * gives "2min", and 0 gives an empty string.
   */
  public static String asText(int seconds) {
    StringBuilder sb = new StringBuilder();
    if (seconds >= 60 * 60) {
      int hours = (int) (seconds / (60 * 60));
      sb.append(hours).append("h");
      seconds -= hours * 60 * 60;
    }
    if (seconds >= 60) {
      int minutes = (int) (seconds / 60);
      if (sb.length() > 0) sb.append(" ");
      sb.append(minutes).append("min");
      seconds -= minutes * 60;
    }
    if (seconds > 0) {
      if (sb.length() > 0) sb.append(" ");
      sb.append(seconds).append("s");
    }
    return sb.toString();
  }

  /**
   * Integer division makes this lossy: 240 s maps to 135 and back exactly, but 61 s maps to 60,
   * which scaleToSeconds reads as 60 s. Anything below 1 s gives 1 and anything over an hour gives
   * 240.
   */
  public static int secondsToScale(int seconds) {
    if (seconds < 1) {
      return 1;
    }
    else if (seconds <= 60) {
      // up to 1min, slider value 1-60
      return seconds;
    }
    else if (seconds <= 180) {
      // 1-3min, slider value 60-120
      return (seconds - 60) / 2 + 60;
    }
    else if (seconds <= 5 * 60) {
      // 3-5min, slider value 120-150
      return (seconds - 180) / 4 + 120;
    }
    else if (seconds <= 15 * 60) {
      // 5-15min, slider value 150-180
      return (seconds - 300) / 20 + 150;
    }
    else if (seconds <= 30 * 60) {
      // 15-30min, slider value 180-210
      return (seconds - 900) / 30 + 180;
    }
    else if (seconds <= 60 * 60) {
      // 30-60min, slider value 210-240
      return (seconds - 1800) / 60 + 210;
    }
    return 240;
  }

  public static int scaleToSeconds(int scaleValue) {
    // Scale values above 240 throw; negative values reach the first range and come back unchanged.
    if (scaleValue == 0) {
      // Special case for 1 second turnaround time.
      return 1;
    }
    else if (scaleValue <= 60) {
      // up to 60sec
      return scaleValue;
    }
    else if (scaleValue <= 120) {
      // 1-3min, slider value 61-120
      return (scaleValue - 60) * 2 + 60;
    }
    else if (scaleValue <= 150) {
      // 3-5min, slider value 121-150
      return (scaleValue - 120) * 4 + 180;
    }
    else if (scaleValue <= 180) {
      // 5-15min, slider value 151-180
      return (scaleValue - 150) * 20 + 300;
    }
    else if (scaleValue <= 210) {
      // 15-30min, slider value 181-210
      return (scaleValue - 180) * 30 + 900;
    }
    else if (scaleValue <= 240) {
      // 30-60min, slider value 211-240
      return (scaleValue - 210) * 60 + 1800;
    }
    throw new IllegalStateException("Invalid scale value: " + scaleValue);
  }
}
