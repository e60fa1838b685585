package com.talnolio.jrebel.ide.common;

import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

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

  // rebel.xml generation: the IDE writes it (JDeveloper has no external generation by a build tool)
  public boolean isIdeRebelXmlGenerationType() { return true; }
  public boolean isExternalGenerationNoAutoconvert() { return false; }
  public Long getLastExternalCheckFailedTime() { return 0L; }
  public BuildTool getSavedRebelXmlBuildTool() { return null; }

  @Override
  public String toString() {
    return getName();
  }
}
