package com.talnolio.javarebel;

/**
 * Renews the lease periodically (License Servers that take bulk statistics expect it).
 */
final class LeaseRefreshTask implements Runnable {
  private final LicenseServerClient client;

  LeaseRefreshTask(LicenseServerClient client) {
    this.client = client;
  }

  public void run() {
    try {
      LeaseManager.getInstance().refreshLease();
    } catch (Exception e) {
      LeaseManager.LOG.info("Lease refresh with {} failed: {}", client.getUrl(), e.getMessage());
    }
  }
}
