/*
 * Base class for one guide step, holding its identity, display name, preference key and mutable
 * state. GuideModel sets the state directly, calls setupListeners once at load, calls onDone on
 * each transition to DONE, and consults canBeUnlocked before moving a step from LOCKED to
 * AVAILABLE. Clicks and completions are routed back through the GuideModel singleton.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState;

import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;

public abstract class GuideModelStep {
  private final Step step;
  private final String uiName;
  private final boolean canMarkAsComplete;
  private final String prefsName;
  /**
   * Stays LOCKED until GuideModel.initStepStates assigns the loaded state.
   */
  private StepState state = StepState.LOCKED;

  GuideModelStep(Step step, String uiName, String prefsSuffix, boolean canMarkAsComplete) {
    this.step = step;
    this.uiName = uiName;
    this.canMarkAsComplete = canMarkAsComplete;
    // Example: the suffix "reload" gives the key "ide.setup.guide.step.reload".
    this.prefsName = "ide.setup.guide.step." + prefsSuffix;
  }

  abstract void setupListeners(StepUpdateListener stepUpdateListener);
  abstract StepCompletionTask onDone();
  abstract boolean canBeUnlocked(Map<Step, GuideModelStep> modelStepMap);

  public void clickedOn() {
    GuideModel.getInstance().clickedOn(step);
  }

  /**
   * Throws unless overridden. Each subclass built with canMarkAsComplete true overrides it.
   */
  public void markCompleted() {
    throw new IllegalStateException("not implemented");
  }

  @Nullable
  public String getErrorText() {
    return null;
  }

  public void setState(StepState state) {
    this.state = state;
  }

  public StepState getState() {
    return state;
  }

  public Step getStep() {
    return step;
  }

  public String getUiName() {
    return uiName;
  }

  public boolean isCanMarkAsComplete() {
    return canMarkAsComplete;
  }

  public String getPrefsName() {
    return prefsName;
  }

  /*
  This is here to migrate from an earlier variant of model steps where some steps
  that are currently present were missing.
   */
  public void migrateIfNeeded(Map<Step, GuideModelStep> modelSteps, PreferencesSnapshot snapshot, Map<GuideModelStep, StepState> initialStateValues) {
  }

  /**
   * GuideModel passes its updateAndNotify here, so each call saves preferences and notifies
   * listeners.
   */
  interface StepUpdateListener {
    void updateStep(GuideModel.Step step, GuideModel.StepState stepState);
  }
}
