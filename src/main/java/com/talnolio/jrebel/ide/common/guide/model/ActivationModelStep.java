/*
 * Tracks activation from license status events rather than from a user action, so this step has no
 * manual completion. Once it becomes DONE, onDone offers the project, startup and autocompile
 * steps for unlocking, and each of those requires ACTIVATE to be DONE in its own canBeUnlocked.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState;

import java.util.Map;

import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;

import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.INTELLIJ_AUTOCOMPILE;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.PROJECT_CONFIGURATION;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.STARTUP_CONFIGURATION;

class ActivationModelStep extends GuideModelStep {

  private static final Log log = Log.getInstance(ActivationModelStep.class);

  private final SetupGuideMessenger messenger;

  ActivationModelStep(SetupGuideMessenger messenger) {
    super(GuideModel.Step.ACTIVATE, "Activate JRebel", "activate", false);
    this.messenger = messenger;
  }

  @Override
  void setupListeners(StepUpdateListener stepUpdateListener) {
    // Registered once while GuideModel loads its states. Each status event is compared with the
    // current state: a DONE step goes to ERROR when the status has an error, and any other state
    // goes to DONE when the status is valid. All other combinations are ignored.
    Watcher.listenForRealLicenseStatus(status -> {
      StepState currentState = getState();
      log.info("New licensing status {}", status);
      // A DONE step reacts only to errors, so a repeated valid status does not send the completion
      // message again.
      if(currentState == StepState.DONE) {
        if (status.hasError()) {
          stepUpdateListener.updateStep(getStep(), StepState.ERROR);
          messenger.activationLost();
        }
      } else {
        // This branch also covers ERROR, so a lost activation returns to DONE on the next valid
        // status and runs onDone again through GuideModel.
        if(status.isValid()) {
          stepUpdateListener.updateStep(getStep(), StepState.DONE);
          messenger.activationCompleted();
        }
      }
    });
  }

  @Override
  StepCompletionTask onDone() {
    // INTELLIJ_AUTOCOMPILE may be absent from the model map; GuideModel.unlockStep skips steps it
    // does not contain.
    return StepCompletionTask.stepsToUnlock(PROJECT_CONFIGURATION,
                                            STARTUP_CONFIGURATION,
                                            INTELLIJ_AUTOCOMPILE);
  }

  @Override
  public String getErrorText() {
    return "Valid JRebel license not found.";
  }

  @Override
  // it can be never locked
  boolean canBeUnlocked(Map<GuideModel.Step, GuideModelStep> modelStepMap) {
    // Returning true lets the constructor's unlockStep(ACTIVATE) move this step from LOCKED to
    // AVAILABLE whenever it is still LOCKED.
    return true;
  }
}
