/*
 * Returned by each step's onDone to tell GuideModel what follows completion. GuideModel first
 * marks stepsToComplete DONE, recursing into their own tasks, and then tries to unlock
 * stepsToUnlock. Each factory fills one list and leaves the other empty.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Used to express what operations should be performed after step completion
 */
public class StepCompletionTask {
  private final List<GuideModel.Step> stepsToUnlock;
  private final List<GuideModel.Step> stepsToComplete;

  private StepCompletionTask(List<GuideModel.Step> stepsToUnlock, List<GuideModel.Step> stepsToComplete) {
    this.stepsToUnlock = stepsToUnlock;
    this.stepsToComplete = stepsToComplete;
  }

  static StepCompletionTask stepsToComplete(GuideModel.Step... stepsToComplete) {
    // Arrays.asList wraps the varargs array, so a call with no arguments yields an empty list and
    // nothing follows completion.
    return new StepCompletionTask(Collections.<GuideModel.Step>emptyList(), Arrays.asList(stepsToComplete));
  }

  static StepCompletionTask stepsToUnlock(GuideModel.Step... stepsToUnlock) {
    return new StepCompletionTask(Arrays.asList(stepsToUnlock), Collections.<GuideModel.Step>emptyList());
  }

  List<GuideModel.Step> getStepsToUnlock() {
    return stepsToUnlock;
  }

  List<GuideModel.Step> getStepsToComplete() {
    return stepsToComplete;
  }
}
