package com.talnolio.jrebel.ide.common;

/**
 * A module (project) of the IDE.
 */
public abstract class IdeModule {

  /** The module's own settings. */
  public abstract IdeStorage storage();

  public abstract String getName();

  /** Whether the module has a rebel.xml, so JRebel reloads its classes. */
  public abstract boolean isJRebelEnabled();

  /** Whether the module also has a rebel-remote.xml, so it syncs to a remote server. */
  public abstract boolean isRemoteServerSupportEnabled();

  public abstract void disableRemoteServerSupport();

  @Override
  public String toString() {
    return getName();
  }
}
