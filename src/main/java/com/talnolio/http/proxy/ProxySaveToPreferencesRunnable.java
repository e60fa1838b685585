/*
 * Calls HttpProxyHolder.triggerAllSave, so that call can be scheduled as a task.
 */
package com.talnolio.http.proxy;

public class ProxySaveToPreferencesRunnable implements Runnable {

  @Override
  public void run() {
    HttpProxyHolder.triggerAllSave();
  }
}
