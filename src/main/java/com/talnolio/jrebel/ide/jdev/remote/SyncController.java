/*
 * Controls the menu action that syncs workspace projects to remote servers. update enables the
 * action only when at least one project in the current workspace has remote server support on and
 * a MODULE server selection, and sets a matching tooltip. handleEvent applies the same test,
 * builds a remote configuration for each qualifying project from its two XML files and its
 * directories, and starts a non-cancelable progress dialog running SyncRunnable. SyncRunnable
 * collects files and schedules one sync per module, then blocks until every sync has called back,
 * and marks the progress done whatever the outcome.
 */
package com.talnolio.jrebel.ide.jdev.remote;

import com.talnolio.jrebel.ide.jdev.JDeveloperProject;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.ide.jdev.xml.RebelXmlUtil;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.dialogs.ProgressBar;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class SyncController
  implements Controller
{
  public boolean handleEvent(IdeAction ideAction, Context context)
  {
    List<JDevRemoteModule> remoteModules = new ArrayList<>();

    Workspace workspace = context.getWorkspace();
    // Projects that fail isRemotingConfiguredFor are skipped, so the same filter as in update
    // decides which projects sync.
    for (Iterator iterator = workspace.projects().iterator(); iterator.hasNext(); ) { Project project = (Project)iterator.next();

      JDeveloperProject ideModule = new JDeveloperProject(project);
      if (!isRemotingConfiguredFor(ideModule))
      {
        continue;
      }

      File projectDir = ideModule.getBaseDirectory();
      // The configuration is built from the project's XML and remote XML files, the project base
      // directory and that directory's parent.
      ConfigurationBuilder builder = new ConfigurationBuilder(new RebelXmlSource(RebelXmlUtil.getRebelXmlFile(project)), new RebelRemoteXmlSource(RebelXmlUtil.getRebelRemoteXmlFile(project)), projectDir, projectDir.getParentFile());

      remoteModules.add(new JDevRemoteModule(ideModule, project, builder.build()));
    }

    // When no project qualifies, nothing is started and only a console message is written.
    if (remoteModules.isEmpty()) {
      JRebelConsole.getInstance().info("Didn't find any projects with remote server confguration");
      return false;
    }

    SyncRunnable task = new SyncRunnable(remoteModules);
    ProgressBar progress = new ProgressBar(Ide.getMainWindow(), "JRebel", task, true);
    // The task needs the ProgressBar to mark itself done, but the bar is built from the task, so
    // the reference is set after construction and before start.
    task.setProgress(progress);
    progress.setCancelable(false);
    // With three qualifying projects, for example, the dialog text reads Synchronizing 3
    // project(s)...
    progress.start("Synchronizing " + remoteModules.size() + " project(s)...", null);

    return false;
  }

  public boolean update(IdeAction ideAction, Context context)
  {
    boolean enabled = false;

    Workspace workspace = context.getWorkspace();
    if (workspace != null) {
      for (Iterator iterator = workspace.projects().iterator(); iterator.hasNext(); ) { Project project = (Project)iterator.next();

        JDeveloperProject ideModule = new JDeveloperProject(project);
        if (isRemotingConfiguredFor(ideModule)) {
          enabled = true;
          break;
        }
      }
    }
    setEnabled(enabled, ideAction);
    // Always returns true; the result is carried by the action's enabled flag and tooltip.
    return true;
  }

  private boolean isRemotingConfiguredFor(JDeveloperProject ideModule)
  {
    // Both conditions must hold: support enabled on the project, and its server selection in the
    // shared remoting configurations set to MODULE.
    return (ideModule.isRemoteServerSupportEnabled()) && (IdeRemoting.getInstance().getConfigurations().getServerSelection(ideModule) == RemoteServerConfigurations.ServerSelection.MODULE);
  }

  private void setEnabled(boolean enabled, IdeAction ideAction)
  {
    if (enabled) {
      ideAction.setEnabled(true);
      ideAction.putValue("ShortDescription", "Sync remote projects to server");
    } else {
      ideAction.setEnabled(false);
      ideAction.putValue("ShortDescription", "Set up JRebel remote server syncing in project properties > JRebel");
    }
  }

  private static class SyncRunnable implements Runnable
  {
    private final List<JDevRemoteModule> remoteModules;
    /**
     * Set through setProgress after construction; run uses it in its finally block, so run must
     * not start before setProgress.
     */
    private ProgressBar progress;

    SyncRunnable(List<JDevRemoteModule> remoteModules) {
      this.remoteModules = remoteModules;
    }

    void setProgress(ProgressBar progress) {
      this.progress = progress;
    }

    public void run()
    {
      JRebelConsole console = JRebelConsole.getInstance();
      try {
        // One count per module, and each scheduled sync counts down through its callback, so with
        // three modules await returns after the third callback.
        CountDownLatch latch = new CountDownLatch(this.remoteModules.size());
        for (JDevRemoteModule remoteModule : this.remoteModules) {
          console.info("Synchronizing " + remoteModule.getName());
          remoteModule.collectFilesForSync();
          // Each sync is scheduled as a manual sync with sync-on-build turned off.
          IdeRemoting.getInstance().getServers().scheduleSync(remoteModule, latch::countDown, new SyncOperationSettings().setManualSync(true).setSyncOnBuild(false));
        }
        latch.await();
      } catch (InterruptedException e) {
        console.error("Sync interrupted", e);
        // Restores the interrupt flag that throwing InterruptedException cleared before returning.
        Thread.currentThread().interrupt();
        return;
      } catch (Exception e) {
        // Any other failure, such as one from collectFilesForSync, stops scheduling the remaining
        // modules, and the syncs already scheduled are not waited for.
        console.error("Sync error", e);
        return;
      } finally {
        // Runs on success, interruption and error alike, so the non-cancelable dialog is marked
        // done in every case.
        this.progress.setDoneStatus();
      }
    }
  }
}
