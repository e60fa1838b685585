/*
 * Holds the single shared guide state: an ordered map of step models, the step whose panel is
 * open, and the listeners told about each change. The constructor loads states from preferences,
 * or sets them all to DONE when reloads were already recorded. It then lets steps migrate,
 * registers their listeners, unlocks ACTIVATE and opens a panel. State changes go through
 * updateAndNotify, which applies cascading completions and unlocks, saves every state, picks an
 * open panel and tells listeners whether the guide just became fully done. Clicks and
 * returnToInstructions change only the open panel.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;

public class GuideModel {

  /**
   * Each state is stored in preferences under its prefsName.
   */
  public enum StepState {
    LOCKED("locked"),
    AVAILABLE("available"),
    DONE("done"),
    ERROR("error");

    public final String prefsName;

    StepState(String prefsName) {
      this.prefsName = prefsName;
    }

    /**
     * Linear search over the constants. Example: "done" gives DONE, while null or any unknown text
     * gives LOCKED, because String.equals(null) is false.
     */
    public static StepState findByPrefName(String prefsName) {
      for (StepState step : values()) {
        if (step.prefsName.equals(prefsName)) {
          return step;
        }
      }
      return LOCKED;
    }
  }

  public enum Step {
    ACTIVATE,
    PROJECT_CONFIGURATION,
    STARTUP_CONFIGURATION,
    INTELLIJ_AUTOCOMPILE,
    RELOAD
  }

  private static final Log log = Log.getInstance(GuideModel.class);

  public interface Listener {
    /**
     * @param requestSuccessPanel boolean showing whether the success panel should be shown
     */
    void dataUpdated(boolean requestSuccessPanel);
  }

  /**
   * Volatile so that the double-checked lazy creation in getInstance publishes a fully built model
   * to other threads.
   */
  private static volatile GuideModel instance;

  /**
   * Copy-on-write lets listeners be added or removed while notifyListeners is iterating.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
  /**
   * Unmodifiable and in insertion order: ACTIVATE, PROJECT_CONFIGURATION, STARTUP_CONFIGURATION,
   * the optional INTELLIJ_AUTOCOMPILE, then RELOAD. This order decides which step ensureOneIsOpen
   * opens first.
   */
  private final Map<Step, GuideModelStep> modelSteps;
  private final SetupGuideMessenger messenger = new SetupGuideMessenger();

  private Step openedStep; // step that is expanded in the panel

  /**
   * The order matters. States must be loaded before unlockStep(ACTIVATE), which acts only on a
   * LOCKED step, and ensureOneIsOpen needs the final states. These startup changes bypass
   * updateAndNotify, so they are neither saved nor broadcast.
   */
  private GuideModel() {
    modelSteps = createModelStepMap();
    initStepStates();
    unlockStep(Step.ACTIVATE);
    ensureOneIsOpen();
  }

  private Map<Step, GuideModelStep> createModelStepMap() {
    LinkedHashMap<Step, GuideModelStep> modelSteps = new LinkedHashMap<Step, GuideModelStep>();
    modelSteps.put(Step.ACTIVATE, new ActivationModelStep(messenger));
    modelSteps.put(Step.PROJECT_CONFIGURATION, new ProjectConfigurationModelStep(messenger));
    modelSteps.put(Step.STARTUP_CONFIGURATION, new StartupConfigurationModelStep(messenger));
    // Steps left out of the map are skipped by updateAndNotify, updateStateImpl and unlockStep, so
    // unlock lists can name INTELLIJ_AUTOCOMPILE without failing.
    if (isIntelliJWithAutocompile()) {
      modelSteps.put(Step.INTELLIJ_AUTOCOMPILE, new AutoCompilationModelStep(messenger));
    }
    modelSteps.put(Step.RELOAD, new ReloadModelStep(messenger));
    return Collections.unmodifiableMap(modelSteps);
  }

  public static GuideModel getInstance() {
    // Double-checked locking: the outer check avoids taking the lock once the model exists, and
    // the inner check stops two threads from both building it.
    if (instance == null) {
      synchronized (GuideModel.class) {
        if (instance == null) {
          instance = new GuideModel();
        }
      }
    }
    return instance;
  }

  public Map<Step, GuideModelStep> getGuideModelSteps() {
    return modelSteps;
  }

  public SetupGuideMessenger getMessenger() {
    return messenger;
  }

  public StepState getStepState(Step step) {
    return modelSteps.get(step).getState();
  }

  /*
    Returns true if the activation step has not been completed yet.
   */
  public boolean isAfterInstallation() {
    // ERROR and DONE both return false.
    StepState stepState = getStepState(Step.ACTIVATE);
    return stepState == StepState.LOCKED || stepState == StepState.AVAILABLE;
  }

  /**
   * Checks if the panel of the given step is opened.
   */
  public boolean isOpened(Step step) {
    return openedStep == step;
  }

  /**
   * Used only to detect the transition into all-DONE. Unlike isGuideCompleted, it treats ERROR as
   * unfinished.
   */
  private boolean isAllStepsDone() {
    for (Step s : modelSteps.keySet()) {
      StepState state = getStepState(s);
      if (state != StepState.DONE) {
        return false;
      }
    }
    return true;
  }

  /**
   * ERROR counts as finished here, so a guide whose activation was later lost is still reported as
   * completed.
   */
  public boolean isGuideCompleted() {
    for (Step s : modelSteps.keySet()) {
      StepState state = getStepState(s);
      if (state != StepState.DONE && state != StepState.ERROR) {
        return false;
      }
    }
    return true;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  public void returnToInstructions() {
    openedStep = null;
    notifyListeners(false);
  }

  /*
    Receives click event on a certain step's button
   */
  void clickedOn(Step step) {
    // Locked steps ignore clicks. Clicking the open step closes it, and clicking any other step
    // opens that one instead.
    StepState currentState = getStepState(step);
    if (currentState == StepState.LOCKED) {
      return;
    }

    if (isOpened(step)) {
      // pressed on an open panel's button
      openedStep = null;
    } else {
      openedStep = step;
    }
    notifyListeners(false);
  }

  /*
    Marks a step as done
   */
  public void markDone(Step step) {
    updateAndNotify(step, StepState.DONE);
  }

  private void updateAndNotify(Step step, StepState stepState) {
    // Updates for steps not in the map are dropped with no save and no notification.
    if (!modelSteps.containsKey(step)) {
      return;
    }

    // Taken before the update so that the success panel is requested only on the change into
    // all-DONE, not on every later update.
    boolean allFinishedBefore = isAllStepsDone();
    updateStateImpl(step, stepState);
    log.info("Updated the state of step {} to {}", step, stepState);
    // Saves every step, including those changed by the cascade in updateStateImpl.
    saveStatesToPrefs();
    // Runs after updateStateImpl may have cleared openedStep, so the next AVAILABLE or ERROR step
    // gets opened.
    ensureOneIsOpen();
    boolean requestSuccessPanel = !allFinishedBefore && isAllStepsDone();
    notifyListeners(requestSuccessPanel);
  }

  /*
    Updates the state of a step
    and updates states of subsequent steps, when necessary
   */
  private void updateStateImpl(Step step, StepState stepState) {
    if (!modelSteps.containsKey(step)) {
      return;
    }
    // Recurses through stepsToComplete and unlockStep. Example: RELOAD set to DONE marks
    // PROJECT_CONFIGURATION and STARTUP_CONFIGURATION DONE. Each of those then tries to unlock
    // RELOAD, which does nothing because RELOAD is no longer LOCKED.
    modelSteps.get(step).setState(stepState);

    // when something is done, open up stuff that depends on it
    if (stepState == StepState.DONE) {
      // onDone also detaches step-specific listeners, and it runs on every transition to DONE,
      // including repeats.
      StepCompletionTask stepCompletionTask = modelSteps.get(step).onDone();
      for (Step s : stepCompletionTask.getStepsToComplete()) {
        updateStateImpl(s, StepState.DONE);
      }
      for (Step s : stepCompletionTask.getStepsToUnlock()) {
        // An unlock succeeds only when the target's canBeUnlocked passes. Example: finishing
        // PROJECT_CONFIGURATION alone leaves RELOAD LOCKED until STARTUP_CONFIGURATION is also
        // DONE.
        unlockStep(s);
      }

      if (isOpened(step)) {
        // implicit transition: done button pressed -> show instructions panel
        openedStep = null;
      }
    }
  }

  private void unlockStep(Step s) {
    if (!modelSteps.containsKey(s)) {
      return;
    }

    // Only LOCKED steps move; AVAILABLE, DONE and ERROR steps are left as they are.
    if (getStepState(s) == StepState.LOCKED) {
      if (modelSteps.get(s).canBeUnlocked(modelSteps)) {
        updateStateImpl(s, StepState.AVAILABLE);
      }
    }
  }

  /**
   * Keeps an already open panel. Otherwise it opens the first step in map order that is AVAILABLE
   * or ERROR, or leaves none open if there is no such step.
   */
  private void ensureOneIsOpen() {
    if (openedStep == null) {
      for (Step step : modelSteps.keySet()) {
        StepState state = getStepState(step);
        if (state == StepState.AVAILABLE ||
          state == StepState.ERROR) {
          openedStep = step;
          break;
        }
      }
    }
  }

  private void notifyListeners(boolean requestSuccessPanel) {
    for (Listener l : listeners) {
      l.dataUpdated(requestSuccessPanel);
    }
  }

  /**
   * Writes all states in one transaction, each keyed by its step's prefsName.
   */
  private void saveStatesToPrefs() {
    PreferencesTransaction transaction = new PreferencesTransaction();
    for (GuideModelStep guideModelStep : modelSteps.values()) {
      String stateName = guideModelStep.getState().prefsName;
      String stepKey = guideModelStep.getPrefsName();

      transaction.put(stepKey, stateName);
    }
    PreferencesWrapper.getInstance().getPrefs().run(transaction);
  }

  private void initStepStates() {
    PreferencesSnapshot snapshot = PreferencesWrapper.getInstance().getPrefs().snapshot();

    // Any recorded reload makes every step start as DONE, whatever the preferences hold, although
    // migrations may still adjust these values.
    boolean hasAnyReloads = !MixPanelMetricsUtil.doesNotHaveAnyReloads();
    if(!hasAnyReloads) {
      log.info("No reloads found, initializing setup guide normally");
    }

    Map<GuideModelStep, StepState> initialStateValues = new HashMap<>();

    for (GuideModelStep stepModel : modelSteps.values()) {
      if (hasAnyReloads) {
        initialStateValues.put(stepModel, StepState.DONE);
      } else {
        // Missing or unknown stored values become LOCKED.
        StepState foundStepState = StepState.findByPrefName(snapshot.get(stepModel.getPrefsName()));
        initialStateValues.put(stepModel, foundStepState);
      }
    }

    // Migrations work on the pending map before any step holds its state, so one step can read
    // another step's loaded value.
    for (GuideModelStep stepModel : modelSteps.values()) {
      stepModel.migrateIfNeeded(modelSteps, snapshot, initialStateValues);
    }

    for (GuideModelStep stepModel : modelSteps.values()) {
      StepState state = initialStateValues.get(stepModel);
      stepModel.setState(state);
      logStepState(stepModel, state);
    }

    for (GuideModelStep stepModel : modelSteps.values()) {
      // Registered after states are set, because the step classes check their own state and skip
      // registration when already DONE.
      stepModel.setupListeners(this::updateAndNotify);
    }
  }

  private void logStepState(GuideModelStep stepModel, StepState foundStepState) {
    if(!StepState.DONE.equals(foundStepState)) {
      log.info("The initial state is {} for guide model step {}", foundStepState, stepModel.getStep());
    }
  }


  public static boolean disabledInConfiguration() {
    return RebelConf.getBooleanOrDefault("rebel.setup-guide.hide", false);
  }

  private static boolean isIntelliJWithAutocompile() {
    JRebelClientAdapter instance = JRebelClientAdapter.getInstance();
    return Product.INTELLIJ.equals(instance.getClientSettings().getProduct());
  }
}
