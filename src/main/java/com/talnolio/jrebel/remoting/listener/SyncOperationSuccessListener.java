package com.talnolio.jrebel.remoting.listener;

import com.talnolio.jrebel.remoting.TransactionInfo;

/**
 * Told about each synchronization that was committed on the remote server.
 */
public interface SyncOperationSuccessListener {

  void syncSucceeded(TransactionInfo data);
}
