/*
 * Holds one eagerly created, process-wide RemoteStateManager for JDeveloper projects, so all
 * JDevRemoteModule instances read and write the same state.
 */
package com.talnolio.jrebel.ide.jdev.remote;

import com.talnolio.jrebel.remoting.transaction.RemoteStateManager;

import oracle.ide.model.Project;

public class JDevRemoteStateManager extends RemoteStateManager<Project> {
  private static final JDevRemoteStateManager instance = new JDevRemoteStateManager();

  public static JDevRemoteStateManager getInstance()
  {
    return instance;
  }
}
