/*
 * Links one IDE notification type to a guide step. When run, it marks that step done in the
 * GuideModel singleton and then calls its callback. The configuration and reload steps register it
 * with the notification handler, and the reload step also calls run directly on sync success.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationListener;

/**
 * Listener for step completion after given notification comes
 */
public class StepCompleteNotificationListener implements NotificationListener {

  public interface Listener {
    void onNotification();
  }

  private final IDENotificationType type;
  private final Step step;
  private final Listener listener;

  public StepCompleteNotificationListener(IDENotificationType type, Step step, Listener listener) {
    this.type = type;
    this.step = step;
    this.listener = listener;
  }

  @Override
  @NotNull
  public IDENotificationType type() {
    return type;
  }

  @Override
  public void run() {
    // when the notification comes, mark the step done
    GuideModel.getInstance().markDone(step);
    // Called after markDone, so the callback sees the updated model, and it is called on every run
    // even if the step was already DONE.
    listener.onNotification();
  }
}
