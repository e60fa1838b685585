package org.zeroturnaround.common.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class MetricsUtil {

  /** The date format MixPanel takes: yyyy-MM-ddTHH:mm:ss in UTC. */
  public static String toMixPanelDateFormat(long timeMillis) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(timeMillis);
  }
}
