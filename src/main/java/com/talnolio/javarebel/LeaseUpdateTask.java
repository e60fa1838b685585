/*
 * Hands a client to LeaseManager.applyFeatures so that client's features are loaded on the
 * manager's executor thread.
 */
package com.talnolio.javarebel;

final class LeaseUpdateTask implements Runnable {
  private LicenseServerClient client;
  private LeaseManager manager;

  LeaseUpdateTask(LeaseManager m, LicenseServerClient client) {
    this.manager = m;
    this.client = client;
  }

  public void run() {
    manager.applyFeatures(client);
  }
}
