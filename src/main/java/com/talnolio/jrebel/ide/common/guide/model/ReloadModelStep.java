/*
 * Completes the reload step when a RELOAD_CALLBACK notification arrives or a sync operation
 * succeeds, with both events going through one StepCompleteNotificationListener. Completion also
 * marks the project and startup configuration steps DONE and sets the overall guide state to
 * COMPLETED. The step unlocks only after both configuration steps are DONE, and it has no manual
 * completion.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState;
import com.talnolio.jrebel.remoting.listener.SyncOperationSuccessListener;

import java.util.Map;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.GlobalNotificationsHandler;

import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.PROJECT_CONFIGURATION;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.RELOAD;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.STARTUP_CONFIGURATION;

class ReloadModelStep extends GuideModelStep {

  private final StepCompleteNotificationListener listener;
  private final SyncOperationSuccessListener syncListener;

  ReloadModelStep(SetupGuideMessenger messenger) {
    super(RELOAD, "Reload your code", "reload", false);
    this.listener = new StepCompleteNotificationListener(
      IDENotifications.IDENotificationType.RELOAD_CALLBACK,
      RELOAD,
      () -> {
        messenger.reloadDetected();
        // marking this as completed always marks the whole guide as completed
        messenger.setGuideState(SetupGuideMessenger.OverallState.COMPLETED);
      }
    );
    // A sync success reuses the notification path and ignores its data, so either event marks
    // RELOAD done and sends the same messages.
    this.syncListener = data -> listener.run();
  }

  @Override
  void setupListeners(StepUpdateListener stepUpdateListener) {
    // Registration is skipped when the step is already DONE, whether loaded from preferences or
    // set by the all-DONE start after recorded reloads.
    if(getState() == StepState.DONE) {
      return;
    }

    GlobalNotificationsHandler.getInstance().addListener(listener);
    IdeRemoting.getInstance().getSyncCompletion().addListener(syncListener);
  }

  @Override
  StepCompletionTask onDone() {
    GlobalNotificationsHandler.getInstance().removeListener(listener);
    IdeRemoting.getInstance().getSyncCompletion().removeListener(syncListener);
    // The cascade brings both configuration steps to DONE even if they were never confirmed, and
    // their own onDone calls detach their notification listeners.
    return StepCompletionTask.stepsToComplete(PROJECT_CONFIGURATION, STARTUP_CONFIGURATION);
  }

  @Override
  boolean canBeUnlocked(Map<Step, GuideModelStep> modelStepMap) {
    // Only the two configuration steps are checked; INTELLIJ_AUTOCOMPILE does not have to be DONE.
    return modelStepMap.get(STARTUP_CONFIGURATION).getState() == StepState.DONE
      && modelStepMap.get(PROJECT_CONFIGURATION).getState() == StepState.DONE;
  }
}
