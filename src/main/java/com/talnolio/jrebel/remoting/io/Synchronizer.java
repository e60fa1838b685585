package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares the server's file list (lines "restype TAB path TAB hash") with the module's files: a local file
 * the server lacks or holds with another hash is added, a file only the server holds is deleted. The hash
 * of every local file is put into the transaction's hash cache, so unchanged files are not sent again.
 */
public final class Synchronizer {

  private Synchronizer() {
  }

  public static List<RebelAction> synchronizeList(Transaction transaction, byte[] serverList) {
    Map<RemotePathKey, String[]> remote = new HashMap<RemotePathKey, String[]>();
    for (String line : new String(serverList == null ? new byte[0] : serverList, StandardCharsets.UTF_8).split("\n")) {
      String[] parts = line.split("\t");
      if (parts.length == 3) {
        remote.put(new RemotePathKey(ResType.valueOf(parts[0]), parts[1]), parts);
      }
    }

    BaseRemoteModule project = transaction.getProject();
    Map<String, String> hashCache = project.getHashCache(transaction.getUrl());
    List<RebelAction> actions = new ArrayList<RebelAction>();
    for (RebelFile file : project.getAllFiles()) {
      String hash = file.getSource().getHash();
      if (hash == null) {
        continue;
      }
      hashCache.put(file.getSource().getPath(), hash);
      String[] remoteFile = remote.remove(file.getRemotePathKey());
      if (remoteFile == null || !hash.equals(remoteFile[2])) {
        actions.add(new RebelAction(file, OpType.fileAdded));
      }
    }
    for (String[] left : remote.values()) {
      actions.add(new RebelAction(new RebelFile(null, ResType.valueOf(left[0]), left[1]), OpType.fileDeleted));
    }
    return actions;
  }
}
