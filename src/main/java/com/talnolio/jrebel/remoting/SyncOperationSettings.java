package com.talnolio.jrebel.remoting;

/**
 * How a synchronization was asked for.
 */
public class SyncOperationSettings {

  private boolean manualSync;
  private boolean syncOnBuild;

  public SyncOperationSettings setManualSync(boolean manualSync) {
    this.manualSync = manualSync;
    return this;
  }

  public SyncOperationSettings setSyncOnBuild(boolean syncOnBuild) {
    this.syncOnBuild = syncOnBuild;
    return this;
  }

  @Override
  public String toString() {
    return "manual=" + manualSync + ", onBuild=" + syncOnBuild;
  }
}
