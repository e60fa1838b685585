package com.talnolio.jrebel.remoting.event;

import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.net.RebelAction;

/**
 * An {@link EventListener} that ignores every event; override the ones of interest.
 */
public class BaseEventListener implements EventListener {

  public void transactionStarting() {
  }

  public void transactionStarted() {
  }

  public void synchronizationStarting() {
  }

  public void synchronizationFinished() {
  }

  public void fileAdded(RebelAction action) {
  }

  public void transactionUploadBegins(Transaction transaction) {
  }

  public void fileUploadStarting(RebelAction action) {
  }

  public void fileUploaded(RebelAction action, boolean success) {
  }

  public void commitStarting() {
  }

  public void commited(boolean success) {
  }

  public void rollbackStarting() {
  }

  public void rolledBack(boolean success) {
  }

  public void finished(boolean commit) {
  }
}
