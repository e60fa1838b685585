/*
 * Holds two registration endpoint URLs, built once at class initialisation by passing each base
 * host through translateToStagingHost and then adding a fixed scheme and path.
 */
package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;

public class HeadlessTrialAPI {
  public static final String JREBEL_ONLINE_REGISTRATION = "https://" +
          MixPanelMetricsUtil.translateToStagingHost("headless.licensing-vendor.example") + "/public/api/registrations/add-jrebel-evaluation.php";

  public static final String JREBEL_OFFLINE_REGISTRATION = "http://" +
          MixPanelMetricsUtil.translateToStagingHost("licensing-vendor.example") + "/software/jrebel/offline-registration/";
}
