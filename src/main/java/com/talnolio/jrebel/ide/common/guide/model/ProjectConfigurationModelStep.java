/*
 * Completes the project configuration step either when a CONFIGURED_CALLBACK notification arrives
 * or when the user marks it done. Both paths reach GuideModel.markDone, and onDone then detaches
 * the notification listener and offers RELOAD for unlocking. The step becomes available once
 * ACTIVATE is DONE.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState;

import java.util.Map;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.GlobalNotificationsHandler;

import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.ACTIVATE;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.PROJECT_CONFIGURATION;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.RELOAD;

class ProjectConfigurationModelStep extends GuideModelStep {
  private final StepCompleteNotificationListener listener;
  private final SetupGuideMessenger messenger;

  ProjectConfigurationModelStep(SetupGuideMessenger messenger) {
    super(PROJECT_CONFIGURATION, "Project configuration", "configuration.project", true);
    this.messenger = messenger;
    // The listener marks this step done first and only then reports the detection to the
    // messenger.
    listener = new StepCompleteNotificationListener(
      IDENotifications.IDENotificationType.CONFIGURED_CALLBACK,
      PROJECT_CONFIGURATION,
      messenger::projectConfDetected
    );
  }

  @Override
  void setupListeners(StepUpdateListener stepUpdateListener) {
    // A step already DONE at load gets no listener, so no notifications arrive for it.
    if(getState() == StepState.DONE) {
      return;
    }
    GlobalNotificationsHandler.getInstance().addListener(listener);
  }

  @Override
  StepCompletionTask onDone() {
    // Removing the listener here covers every path to DONE, including manual completion and the
    // cascade from RELOAD.
    GlobalNotificationsHandler.getInstance().removeListener(listener);
    return StepCompletionTask.stepsToUnlock(RELOAD);
  }

  @Override
  boolean canBeUnlocked(Map<Step, GuideModelStep> modelStepMap) {
    return modelStepMap.get(ACTIVATE).getState() == StepState.DONE;
  }

  @Override
  public void markCompleted() {
    GuideModel.getInstance().markDone(getStep());
    // Sent after markDone, so the model is already updated and saved when the message goes out.
    messenger.projectConfMarkedComplete();
  }
}
