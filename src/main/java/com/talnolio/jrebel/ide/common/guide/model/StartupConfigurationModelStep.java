/*
 * Completes the startup configuration step either when a STARTED_CALLBACK notification arrives or
 * when the user marks it done. Both paths reach GuideModel.markDone, and onDone then detaches the
 * notification listener and offers RELOAD for unlocking. The step becomes available once ACTIVATE
 * is DONE.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState;

import java.util.Map;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.GlobalNotificationsHandler;

import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.ACTIVATE;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.RELOAD;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.STARTUP_CONFIGURATION;

class StartupConfigurationModelStep extends GuideModelStep {
  private final StepCompleteNotificationListener listener;
  private final SetupGuideMessenger messenger;

  StartupConfigurationModelStep(SetupGuideMessenger messenger) {
    super(STARTUP_CONFIGURATION, "Startup configuration", "configuration.startup", true);
    this.messenger = messenger;
    // The listener marks this step done first and only then reports the detection to the
    // messenger.
    listener = new StepCompleteNotificationListener(
      IDENotifications.IDENotificationType.STARTED_CALLBACK,
      STARTUP_CONFIGURATION,
      messenger::startupConfDetected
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
    messenger.startupConfMarkedComplete();
  }
}
