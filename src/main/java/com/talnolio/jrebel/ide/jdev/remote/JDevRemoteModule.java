/*
 * Adapts a JDeveloper project to the base remote module. Deployment ids and hash caches are stored
 * per JDeveloper project and URI in the shared JDevRemoteStateManager singleton, and files are
 * navigated straight from the file system. Deleting files on sync is not supported.
 */
package com.talnolio.jrebel.ide.jdev.remote;

import com.talnolio.jrebel.ide.jdev.JDeveloperProject;
import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;

import java.net.URI;
import java.util.Map;

import oracle.ide.model.Project;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class JDevRemoteModule
  extends BaseRemoteModule
{
  private final Project jdevProject;
  private Configuration conf;

  public JDevRemoteModule(JDeveloperProject project, Project jdevProject, Configuration conf)
  {
    super(IdeRemoting.getInstance(), project);
    this.jdevProject = jdevProject;
    this.conf = conf;
  }

  public Configuration getConf() {
    return this.conf;
  }

  public String getName()
  {
    return getIdeModule().getName();
  }

  /**
   * Reads from the same per-project store that setDeploymentId writes to. The key is the
   * JDeveloper Project, not the wrapper handed to super.
   */
  public String getDeploymentId(@NotNull URI url)
  {
    return JDevRemoteStateManager.getInstance().getDeploymentId(this.jdevProject, url);
  }

  public void setDeploymentId(@NotNull String id, @NotNull URI url)
  {
    JDevRemoteStateManager.getInstance().setDeploymentId(this.jdevProject, url, id);
  }

  public FileNavigator getFileProvider(Dir dir)
  {
    return new FileSystemBasedNavigator(dir);
  }

  public Map<String, String> getHashCache(@NotNull URI url)
  {
    return JDevRemoteStateManager.getInstance().getHashCache(this.jdevProject, url);
  }

  /**
   * Always reports false, which matches the setter below: it rejects every change with
   * UnsupportedOperationException.
   */
  public boolean getDeleteFilesOnSync()
  {
    return false;
  }

  public void setDeleteFilesOnSync(boolean b)
  {
    throw new UnsupportedOperationException();
  }
}
