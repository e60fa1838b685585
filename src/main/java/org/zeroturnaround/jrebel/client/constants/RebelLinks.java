/*
 * Two address constants: data-reporting consent terms and log-sending instructions.
 */
package org.zeroturnaround.jrebel.client.constants;

public interface RebelLinks {

  String METRICS_CONSENT_LEGAL = "https://vendor.example/legal/data-reporting";
  String SENDING_LOGS = "https://manuals.vendor.example/misc/sendinglogs.html";
}
