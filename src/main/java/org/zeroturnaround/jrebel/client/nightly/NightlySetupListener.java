/*
 * Receives download state changes and the ready agent file, and reports whether setup was
 * cancelled.
 */
package org.zeroturnaround.jrebel.client.nightly;

import java.io.File;

public interface NightlySetupListener {

  void onStateChange(NightlyDownloadState state);

  void onAgentReady(File agent);

  boolean isCancelled();

}
