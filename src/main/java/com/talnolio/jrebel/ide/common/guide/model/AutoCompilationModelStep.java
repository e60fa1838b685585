/*
 * Models the autocompile step, which GuideModel adds only when the client product is
 * Product.INTELLIJ. No IDE event completes it; the user finishes it through markCompleted, after
 * which RELOAD is offered for unlocking. It becomes available once ACTIVATE is DONE.
 * migrateIfNeeded supplies a starting state when stored preferences hold no value for this step.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.jrebel.client.logger.Log;

import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.ACTIVATE;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.RELOAD;

public class AutoCompilationModelStep extends GuideModelStep {
  private static final Log log = Log.getInstance(AutoCompilationModelStep.class);
  private final SetupGuideMessenger messenger;

  public AutoCompilationModelStep(SetupGuideMessenger messenger) {
    super(GuideModel.Step.INTELLIJ_AUTOCOMPILE, "Automatic compilation", "configuration.autocompile", true);
    this.messenger = messenger;
  }

  /**
   * Left empty because no event completes this step, so only markCompleted moves it to DONE.
   */
  @Override
  void setupListeners(StepUpdateListener stepUpdateListener) {

  }

  @Override
  StepCompletionTask onDone() {
    // RELOAD unlocks only if its own canBeUnlocked passes, and that check looks at the project and
    // startup configuration steps, not at this one.
    return StepCompletionTask.stepsToUnlock(RELOAD);
  }

  @Override
  boolean canBeUnlocked(Map<Step, GuideModelStep> modelStepMap) {
    // ACTIVATE is put into the map in every case by GuideModel.createModelStepMap, so this lookup
    // finds a step.
    return modelStepMap.get(ACTIVATE).getState() == StepState.DONE;
  }

  @Override
  public void markCompleted() {
    log.info("Autocompile marking as completed");
    GuideModel.getInstance().markDone(getStep());
  }

  @Override
  public void migrateIfNeeded(Map<Step, GuideModelStep> modelSteps, PreferencesSnapshot snapshot, Map<GuideModelStep, StepState> initialStateValues) {
    /* This is here to migrate the existing users installations where AutoCompilationModelStep is missing
     * from the persistent configuration */

    GuideModelStep autocompileStep = modelSteps.get(Step.INTELLIJ_AUTOCOMPILE);
    GuideModelStep activateStep = modelSteps.get(Step.ACTIVATE);

    // A null value means no state was ever stored for this step, while a stored ACTIVATE state
    // shows the preferences come from an earlier run.
    boolean autocompileMissing = snapshot.get(autocompileStep.getPrefsName()) == null;
    boolean activateStateExists = snapshot.get(modelSteps.get(Step.ACTIVATE).getPrefsName()) != null;

    if(autocompileMissing && activateStateExists) {
      // Example: stored ACTIVATE "done" and no autocompile key gives AVAILABLE here, instead of
      // the LOCKED that findByPrefName returns for a null name.
      if(initialStateValues.get(activateStep) == StepState.DONE) {
        initialStateValues.put(autocompileStep, StepState.AVAILABLE);
        log.info("Autocompile step state missing, Activate step is done => marking Autocompile available");
      } else {
        log.info("Autocompile step state missing, Activate step is not done => leaving Autocompile locked");
      }
    }
  }
}
