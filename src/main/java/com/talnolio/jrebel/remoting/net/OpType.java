package com.talnolio.jrebel.remoting.net;

/**
 * What happened to a file that is sent to the remote server.
 */
public enum OpType {
  fileAdded,
  fileModified,
  fileDeleted
}
