package com.talnolio.jrebel.remoting.event;

import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.net.RebelAction;

/**
 * Receives the steps of a synchronization {@link Transaction}.
 */
public interface EventListener {

  void transactionStarting();

  void transactionStarted();

  void synchronizationStarting();

  void synchronizationFinished();

  void fileAdded(RebelAction action);

  void transactionUploadBegins(Transaction transaction);

  void fileUploadStarting(RebelAction action);

  void fileUploaded(RebelAction action, boolean success);

  void commitStarting();

  void commited(boolean success);

  void rollbackStarting();

  void rolledBack(boolean success);

  void finished(boolean commit);
}
