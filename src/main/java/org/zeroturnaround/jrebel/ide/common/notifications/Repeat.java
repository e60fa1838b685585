/*
 * Repetition mode passed when starting a notification; the redeploy notice uses ONCE.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

public enum Repeat {

  ONCE,
  RECURRING;

}
