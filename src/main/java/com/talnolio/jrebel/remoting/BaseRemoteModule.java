package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.net.OpType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An IDE module that is synchronized to a remote server: its configuration, the files it offers for the
 * next transaction, and the per-server state the IDE keeps for it.
 */
public abstract class BaseRemoteModule {

  private final RemotingContext context;
  private final IdeModule ideModule;
  private final String sessionId = UUID.randomUUID().toString();
  private volatile List<FileAction> filesForSync = Collections.emptyList();

  protected BaseRemoteModule(RemotingContext context, IdeModule ideModule) {
    this.context = context;
    this.ideModule = ideModule;
  }

  public abstract Configuration getConf();

  public abstract String getName();

  public abstract String getDeploymentId(URI url);

  public abstract void setDeploymentId(String id, URI url);

  public abstract FileNavigator getFileProvider(Dir dir);

  public abstract Map<String, String> getHashCache(URI url);

  public abstract boolean getDeleteFilesOnSync();

  public abstract void setDeleteFilesOnSync(boolean b);

  public RemotingContext getContext() {
    return context;
  }

  public IdeModule getIdeModule() {
    return ideModule;
  }

  public String getSessionId() {
    return sessionId;
  }

  /**
   * @return every file of the configured class path and web directories
   */
  public List<RebelFile> getAllFiles() {
    List<Dir> dirs = new ArrayList<Dir>(getConf().getClassPaths());
    for (Link link : getConf().getWebPaths()) {
      dirs.addAll(link.dirs);
    }
    List<RebelFile> files = new ArrayList<RebelFile>();
    for (Dir dir : dirs) {
      files.addAll(getFileProvider(dir).getFiles());
    }
    return files;
  }

  /**
   * Takes the current files of the module as the ones the next transaction offers to the server.
   */
  public void collectFilesForSync() {
    List<FileAction> actions = new ArrayList<FileAction>();
    for (RebelFile file : getAllFiles()) {
      actions.add(new FileAction(file, OpType.fileAdded));
    }
    filesForSync = actions;
  }

  public List<FileAction> getFilesForSync() {
    return filesForSync;
  }

  /**
   * @return positive if a is newer than b
   */
  public int compare(RebelFile a, RebelFile b) {
    return Long.compare(a.getSource() == null ? 0 : a.getSource().lastModified(), b.getSource() == null ? 0 : b.getSource().lastModified());
  }

  public static class FileAction {
    public final RebelFile src;
    public final OpType opType;

    public FileAction(RebelFile src, OpType opType) {
      this.src = src;
      this.opType = opType;
    }
  }
}
