/*
 * Runs one sync of a project's files to a remote server over HTTP. begin() opens a server
 * transaction, stores its id and the server's feature list, and on a SYNC_NEEDED answer merges the
 * server's file list into the changelist. addFile filters files by a per-server hash cache and
 * collects them into a changed map and a removed map. upload() sends removals first, then changes,
 * either in size-bounded batches or with one request per file on a thread pool; commit() or
 * rollback() then ends it. Listeners are told of each stage, and synchronize() runs the whole
 * sequence, storing any failure instead of throwing it.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.event.BaseEventListener;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.RemotePathKey;
import com.talnolio.jrebel.remoting.io.Synchronizer;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.net.RemotingClient;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Transaction {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Transaction.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(Transaction.class);
  /**
   * Size of the fixed pool used when each file is sent in its own request.
   */
  private static final int NR_THREADS = 5;
  /**
   * Shared by every instance, so synchronize runs and batch uploads draw log prefixes from one
   * sequence, e.g. "[tr_1] ", then "[upload_2] ", then "[tr_3] ".
   */
  private static final AtomicInteger instanceCounter = new AtomicInteger();

  /**
   * Null until begin() stores the id from the server; begin() fails if the server returns none or
   * an empty one.
   */
  private String id; // transaction id
  private BaseRemoteModule project;
  /**
   * Modified and added files
   */
  private final Map<RemotePathKey, RebelAction> changedFileMap;
  /**
   * Files marked for deletion
   */
  private final Map<RemotePathKey, RebelAction> removedFileMap;
  /**
   * Filled from the "x-rebel-features" header on every begin() response and empty before that;
   * upload only batches when it contains "batch".
   */
  private volatile Set<String> serverFeatures = Collections.emptySet();
  /**
   * Optional; when null an upload cannot be cancelled. It is polled once a second during per-file
   * uploads and before each batch.
   */
  private CancellationTrigger cancellationTrigger;
  /**
   * A HashSet, so listeners are notified in no fixed order and a listener added twice is kept
   * once.
   */
  private final Set<EventListener> listeners = new HashSet<EventListener>();
  /**
   * Set only through setException, which synchronize() calls when any step throws;
   * uploadAndCommit() never sets it.
   */
  private volatile Throwable failureException;
  private final RemotingClient remotingClient;
  private final RemoteServerConfiguration remoteServer;
  /**
   * Read once at construction; when false, deletions never enter the changelist and never touch
   * the hash cache.
   */
  private final boolean deleteFilesOnSync;

  // may be set from different threads
  private final AtomicBoolean listUploadSucceeded = new AtomicBoolean(true);
  /**
   * Defaults to true when the property is unset; batching also needs the server to advertise
   * "batch".
   */
  private boolean batchUploadEnabled = RebelConf.getBooleanOrDefault("rebel.ide.batch_enabled", true);

  public Transaction(BaseRemoteModule project, RemoteServerConfiguration remoteServer) {
    this.project = project;
    // The project field is already assigned when this check throws, but the object is never
    // returned.
    if (remoteServer == null || remoteServer.getUrl() == null) {
      throw new IllegalArgumentException("Cannot begin transaction - no remote server configured");
    }
    this.remoteServer = remoteServer;
    // The client gets this transaction, so it can read the id, URL and project from it.
    this.remotingClient = new RemotingClient(this);
    this.changedFileMap = new HashMap<RemotePathKey, RebelAction>();
    this.removedFileMap = new HashMap<RemotePathKey, RebelAction>();

    // Timing listener: the upload time runs from the upload start to the end of commit, the total
    // from transactionStarting. Both are logged only after a successful commit.
    addListener(new BaseEventListener() {
      private long beginTime;
      private long uploadBeginTime;

      @Override
      public void transactionStarting() {
        beginTime = System.currentTimeMillis();
      }

      @Override
      public void transactionUploadBegins(Transaction transaction) {
        uploadBeginTime = System.currentTimeMillis();
      }

      @Override
      public void finished(boolean commit) {
        if (commit) {
          consoleLog.info(getLoggingPrefix() + "Upload succeeded in " + (System.currentTimeMillis() - uploadBeginTime) + " ms. Transaction took " +
                          (System.currentTimeMillis() - beginTime) + " ms.");
        }
      }
    });

    // Refreshes the remote stats cache after both commit and rollback, but not when commit or
    // rollback throws, since finished is then never called.
    addListener(new BaseEventListener() {
      @Override
      public void finished(boolean commited) {
        Transaction.this.project.getContext().getMetrics().updateRemoteStatsCache(remoteServer);
      }
    });

    this.deleteFilesOnSync = project.getDeleteFilesOnSync();
  }

  public String getId() {
    return id;
  }

  public BaseRemoteModule getProject() {
    return project;
  }

  public void setCancellationTrigger(CancellationTrigger cancellationTrigger) {
    this.cancellationTrigger = cancellationTrigger;
  }

  /**
   * Adds transaction listener to the transaction.
   *
   * @param listener
   *              Transaction listener
   */
  public final void addListener(EventListener listener) {
    listeners.add(listener);
  }

  public Set<EventListener> getEventListeners() {
    return listeners;
  }

  /**
   * @return latest-used deploymentId for the transaction's server and project.
   */
  public String getDeploymentId() {
    // Deployment ids are stored on the project per server URL, so one project can hold a different
    // id for each server.
    return getProject().getDeploymentId(getUrl());
  }

  public void setDeploymentId(String deploymentId) {
    getProject().setDeploymentId(deploymentId, getUrl());
  }

  /**
   * @return remote server configuration
   */
  public RemoteServerConfiguration getRemoteServer() {
    return remoteServer;
  }

  public boolean isBatchUploadEnabled() {
    return batchUploadEnabled;
  }

  public void setBatchUploadEnabled(boolean batchUploadEnabled) {
    this.batchUploadEnabled = batchUploadEnabled;
  }

  public @Nullable
  Throwable getException() {
    return failureException;
  }

  public boolean hasException() {
    return failureException != null;
  }

  public @Nullable
  ErrorCode getErrorCode() {
    Throwable ex = getException();
    // Null both when there is no failure and when the failure is not a RemotingException.
    if (ex == null || !(ex instanceof RemotingException)) {
      return null;
    }

    return ((RemotingException)ex).getErrorCode();
  }

  /**
   * Starts transaction.
   *
   * Successful execution returns normally, failure throws a RemotingException.
   * {@code transactionStarted()} is called on each registered listener if the
   * start was successful.
   */
  public void begin() {
    // Only RemotingException is logged here and rethrown; any other exception passes through
    // unlogged.
    try {
      if (getUrl() == null) {
        throw new RemotingException(ErrorCode.INVALID_URL);
      }

      for (EventListener listener : listeners) {
        listener.transactionStarting();
      }
      consoleLog.info(getLoggingPrefix() + "Connecting to server to sync project");
      consoleLog.debug("session: " + getProject().getSessionId());

      RemotingClient.RemotingHttpResponse response = remotingClient.beginTransaction();
      String returnCode = response.getRebelResponse();

      // Parsed before the return code is checked, so even a failing response updates the feature
      // set.
      serverFeatures = parseFeatures(response);

      // Only "SYNC_NEEDED" and "OK" let the transaction go on. The duplicate-id, license and
      // encryption codes get their own handling; any other code is logged as message plus code,
      // e.g. a null message with code "ERROR" logs "<null>[ERROR]".
      if (!("SYNC_NEEDED".equals(returnCode) || "OK".equals(returnCode))) {
        if ("ERR_DUPLICATE_DEPLOYMENT_ID".equals(returnCode)) {
          consoleLog.error(
            getLoggingPrefix() + "Error: Multiple deployments on remote server have identical remote module IDs. " +
            "Top-level module IDs should not match! " +
            "Set module IDs to unique values by editing rebel-remote.xml in the IDE, " +
            "then redeploy the module."
          );
          throw new RemotingException(ErrorCode.ERR_DUPLICATE_DEPLOYMENT_ID, response.getServerVersion());
        }

        // Needs both the code "ERROR" and this exact message; the same code with any other message
        // falls through to the generic error.
        if ("ERROR".equals(returnCode) && "No valid license.".equals(response.getResponseMessage())) {
          consoleLog.error(getLoggingPrefix() + "Error: No valid license on IDE (client) side. Activate and try again.");
          throw new RemotingException(ErrorCode.ERR_NO_VALID_LICENSE, response.getServerVersion());
        }

        if ("ERR_ENCRYPTION_NOT_ENABLED".equals(returnCode)) {
          throw RemotingException.fromServerResponse(returnCode, response.getResponseMessage(), response.getServerVersion());
        }

        String exceptionMessage = response.getResponseMessage();
        if (exceptionMessage == null) {
          exceptionMessage = "<null>";
        }
        exceptionMessage += returnCode == null ? "[<null>]" : "[" + returnCode + "]";
        log.error(getLoggingPrefix() + "Server responded with an error: " + exceptionMessage);
        throw RemotingException.fromServerResponse(returnCode, response.getResponseMessage(), response.getServerVersion());
      }

      // Required even for "OK", because later upload, commit and rollback requests belong to this
      // id.
      id = response.getTransactionId();
      if (id == null || id.length() == 0) {
        consoleLog.error("Error: remote server did not return a transactionId");
        throw new RemotingException(ErrorCode.ERR_MISSING_TRANSACTION_ID);
      }
      consoleLog.debug("transactionId: " + id);

      // The full sync runs after the id is stored and before transactionStarted, so its actions
      // join the same changelist as the locally detected files.
      if ("SYNC_NEEDED".equals(returnCode)) {
        consoleLog.info(getLoggingPrefix() + "Project requires full synchronization");
        synchronize(response);
      }

      for (EventListener listener : listeners) {
        listener.transactionStarted();
      }
    } catch (RemotingException rex) {
      log.error(getLoggingPrefix() + "Synchronization failed! " + rex.getMessage());
      throw rex;
    }
  }

  private Set<String> parseFeatures(RemotingClient.RemotingHttpResponse response) {
    String availableFeatures = response.getHeader("x-rebel-features");
    // A missing or blank header means no features, so uploads fall back to one request per file.
    if (availableFeatures == null || availableFeatures.trim().isEmpty()) {
      return Collections.emptySet();
    }
    // Splits on commas without trimming, e.g. "batch,x" gives {"batch", "x"}; the set is
    // read-only.
    return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(availableFeatures.split(","))));
  }

  /**
   * Executes complete synchronization transaction.
   *
   * Begins transaction, then tries to commit the transaction if the upload
   * succeeded or roll it back otherwise. All exceptions are caught and stored
   * as the exception of this transaction.
   */
  public void synchronize() {
    // ConsoleLog's prefix is set through a static method, so it is not tied to this instance.
    ConsoleLog.setLogPrefix("[tr_" + instanceCounter.incrementAndGet() + "] ");
    try {
      begin();
      addFileActionsToTransaction();
      // A false result from upload leads to a server rollback, not a commit.
      if (upload()) {
        commit();
      } else {
        rollback();
      }
    } catch (Throwable ex) {
      boolean wasTracked = false;
      if (ex instanceof RemotingException) {
        RemotingException.ErrorCode errorCode = ((RemotingException)ex).getErrorCode();
        // Unknown rebel hash or id failures are logged at info level without a stack trace; all
        // others are logged as errors with the trace. Both kinds are stored.
        if (RemotingException.ErrorCode.ERR_UNKNOWN_REBEL_HASH.equals(errorCode) ||
            RemotingException.ErrorCode.ERR_UNKNOWN_REBEL_ID.equals(errorCode)) {
          consoleLog.info(getLoggingPrefix() + ex.getMessage());
          wasTracked = true;
        }
      }
      if (!wasTracked) {
        consoleLog.error(getLoggingPrefix() + "Synchronization failed! " + ex.getMessage(), ex);
      }
      setException(ex);
    }
  }

  void setException(Throwable t) {
    this.failureException = t;
  }

  protected void addFileActionsToTransaction() {
    // Goes through the hash-checking addFile, so unchanged or unhashable files are dropped here.
    for (BaseRemoteModule.FileAction fileAction : project.getFilesForSync()) {
      addFile(fileAction.src, fileAction.opType);
    }
  }

  /**
   * Synchronizes full file list with remote server.
   *
   * Stores the deployment id returned by the server, then adds each action
   * derived from the server's response to the changelist of this transaction.
   *
   * @param response response of the transaction start request
   */
  protected void synchronize(RemotingClient.RemotingHttpResponse response) {
    for (EventListener listener : listeners) {
      listener.synchronizationStarting();
    }

    String deploymentId = response.getDeploymentId();
    // Unlike the id check in begin(), this only applies when the server asked for a full sync.
    if (deploymentId == null || deploymentId.length() == 0) {
      consoleLog.error(getLoggingPrefix() + "Remote server did not return a deploymentId");
      throw new RemotingException(ErrorCode.ERR_MISSING_DEPLOYMENT_ID);
    }

    setDeploymentId(deploymentId);

    logUsedDirectories();

    // Server-derived actions go straight into the maps, skipping the duplicate check and the hash
    // cache that addFile(RebelFile, OpType) applies.
    for (RebelAction action : Synchronizer.synchronizeList(this, response.getResponseBody())) {
      addFile(action);
    }

    for (EventListener listener : listeners) {
      listener.synchronizationFinished();
    }
  }

  private void logUsedDirectories() {
    Configuration conf = project.getConf();
    List<Dir> dirs = conf.getClassPaths();

    // Logs the classpath directories first, then the directories of every web path link.
    logDirPaths(dirs);

    List<Link> webPaths = conf.getWebPaths();
    for (Link link : webPaths) {
      List<Dir> webDirs = link.dirs;
      logDirPaths(webDirs);
    }
  }

  private void logDirPaths(List<Dir> dirs) {
    for (Dir dir : dirs) {
      consoleLog.info("{}Using directory '{}' for uploading", getLoggingPrefix(), dir.getAbsolutePath());
    }
  }

  public URI getUrl() {
    return remoteServer.getUrl();
  }

  /**
   * Helper method that checks if a given file is already in the changelist of this transaction.
   */
  private boolean isAlreadyInList(RebelFile rebelFile, OpType opType) {
    RemotePathKey rp = rebelFile.getRemotePathKey();
    boolean infoLogged = false;

    // A pending entry under this remote path in either map marks the file as already listed,
    // unless one of the two replacement cases below applies.
    if (removedFileMap.containsKey(rp) || changedFileMap.containsKey(rp)) {
      consoleLog.debug("File is already in sync list {}", rebelFile);
      infoLogged = true;
    }

    // An add for a path that is pending only as a delete cancels that delete and returns false, so
    // the caller adds the new action in its place.
    if (opType == OpType.fileAdded && !changedFileMap.containsKey(rp) && removedFileMap.containsKey(rp)) {
      consoleLog.debug("removing 'delete' event");
      removedFileMap.remove(rp);
      return false;
    }

    // For adds and modifies, a pending change that project.compare ranks below the new file is
    // dropped, e.g. cmp 1 removes the old entry and returns false so the newer file is queued.
    // With cmp 0 or less the old entry stays and true is returned.
    if (opType != OpType.fileDeleted) {
      RebelAction ra = changedFileMap.get(rp);

      if (ra != null) {
        int cmp = project.compare(rebelFile, ra.rebelFile);
        if (cmp > 0) {
          consoleLog.debug("removing 'modified' event");
          changedFileMap.remove(rp);

          return false;
        }
      }
    }

    // Returns infoLogged: true only when the path was found and neither replacement case applied.
    // A delete for an already listed path is therefore ignored.
    return !infoLogged ? false : true;
  }

  public RemotingClient.RemotingHttpResponse uploadFile(RebelAction fileAction) throws IOException {
    return remotingClient.uploadFile(fileAction);
  }

  public RemotingClient.RemotingHttpResponse uploadBatch(byte[] data) {
    return remotingClient.uploadBatch(data);
  }

  /**
   * Adds file to this transactions changelist. If the given file is already in the list then no action is performed.
   *
   * @param rebelFile File to add.
   * @param operation File operation such as add/modify/delete.
   */
  AddFileResult addFile(RebelFile rebelFile, OpType operation) {
    if (isAlreadyInList(rebelFile, operation)) {
      return AddFileResult.ALREADY_IN_TRANSACTION;
    }

    // The hash cache is per server URL and keyed by the local source path, not by the remote path.
    Map<String, String> fileHashCache = project.getHashCache(getUrl());
    String absolutePath = rebelFile.getSource().getPath();

    if (operation != OpType.fileDeleted) {
      // not deleted
      String hash = rebelFile.getSource().getHash();
      // A null hash means the source cannot be read, so the file is reported as not changed and
      // nothing is queued.
      if (hash == null) {
        //can't check or save non-existent file
        consoleLog.debug("Detected null hash for file " + rebelFile);
        return AddFileResult.NOT_CHANGED;
      }
      String oldHash = fileHashCache.get(absolutePath);

      // Same hash as the last recorded one means no upload. For example, a cached "ab" and a
      // current "ab" returns NOT_CHANGED.
      if (hash.equals(oldHash)) {
        // same hash
        consoleLog.debug("File is not modified, skipping upload: " + rebelFile);
        return AddFileResult.NOT_CHANGED;
      } else {
        consoleLog.debug(String.format("File hashes differ: fileHash=%s cached=%s %s", hash, oldHash, rebelFile));
      }
      // The cache is updated now, when the file is queued, before any upload has happened.
      fileHashCache.put(absolutePath, hash);
    } else {
      // deleted
      if (deleteFilesOnSync) {
        consoleLog.debug(String.format("File '%s' deleted, removing hash from hashcache", absolutePath));
        fileHashCache.remove(absolutePath);
      }
    }
    addFile(new RebelAction(rebelFile, operation));
    return AddFileResult.OK;
  }

  private boolean isFileAlreadyPresent(RebelAction rebelAction, Collection<RebelAction> list) {
    // Uses RebelAction equality over the map's values, a linear scan and not a key lookup.
    return rebelAction != null && list.contains(rebelAction);
  }

  // Handles file addition, taking into account the state of the previous actions.
  private void addFile(RebelAction rebelAction) {
    // rebelFile.getSource() points to null in case of "delete" action
    RemotePathKey rp = rebelAction.rebelFile.getRemotePathKey();

    // Only delete actions may lack a source; any other action without one stops the whole
    // transaction with an IO error.
    if (rebelAction.rebelFile.getSource() == null && rebelAction.opType != OpType.fileDeleted) {
      consoleLog.error(getLoggingPrefix() + "Error: missing Source");
      throw new RemotingException(ErrorCode.IO_EXCEPTION);
    }

    if (rebelAction.opType == OpType.fileDeleted) {
      // With deleteFilesOnSync off, deletes are dropped, yet listeners below still get fileAdded
      // for them.
      if (deleteFilesOnSync) {
        if (!isFileAlreadyPresent(rebelAction, removedFileMap.values())) {
          removedFileMap.put(rp, rebelAction);
        } else {
          consoleLog.debug("Rejected duplicated action to a removed file [" + rebelAction + "]");
        }
      }
    } else {
      if (!isFileAlreadyPresent(rebelAction, changedFileMap.values())) {
        // A put by remote path replaces any different earlier action for that path; only an equal
        // action is rejected.
        changedFileMap.put(rp, rebelAction);
      } else {
        consoleLog.debug("Rejected duplicated action to a modified file [" + rebelAction + "]");
      }
    }
    // Fires for every call, including rejected duplicates and dropped deletes.
    for (EventListener listener : listeners) {
      listener.fileAdded(rebelAction);
    }
  }

  public void uploadAndCommit() throws InterruptedException {
    // Only RemotingException is caught, logged and swallowed here; it is not stored as the
    // failure, and InterruptedException reaches the caller.
    try {
      if (upload()) {
        commit();
      } else {
        rollback();
      }
    } catch (RemotingException ex) {
      consoleLog.error(getLoggingPrefix() + ex.getMessage(), ex);
    }
  }

  /**
   * Uploads changes to remote server
   *
   * @return true if and only if all uploads formally completed and returned status: ok, false otherwise.
   */
  protected boolean upload() throws InterruptedException {
    for (EventListener listener : listeners) {
      listener.transactionUploadBegins(this);
    }

    consoleLog.debug("Uploading {} removed files to {}", getRemovedFilesSize(), getUrl());
    // Removals are sent before changes.
    boolean success = uploadList(removedFileMap.values()); // uploading removed files

    consoleLog.debug("Uploading {} changed files to {}", getChangedFilesSize(), getUrl());
    // The non-short-circuit &= means changes are still sent when the removals failed.
    success &= uploadList(changedFileMap.values());

    return success;
  }

  private boolean uploadList(Collection<RebelAction> collection) throws InterruptedException {
    // An empty list sends no request and counts as success.
    if (collection.size() == 0) {
      return true;
    }

    final boolean batchSucceeded;

    // Batching needs both the server's "batch" feature and the local setting.
    if (serverFeatures.contains("batch") && isBatchUploadEnabled()) {
      batchSucceeded = uploadFilesAsBatches(collection);
    } else {
      batchSucceeded = uploadFilesWithSeparateRequests(collection);
    }

    return batchSucceeded;
  }

  private boolean uploadFilesWithSeparateRequests(Collection<RebelAction> collection) throws InterruptedException {
    // A new pool is created per list and shut down once it has drained or been cancelled.
    ExecutorService executor = Executors.newFixedThreadPool(NR_THREADS);
    for (RebelAction ra : collection) {
      // Each action runs as its own task and gets this transaction before it is queued.
      ra.transaction = this;
      executor.execute(ra);
    }

    // shutdown() accepts no new tasks but lets queued ones finish, so the loop below waits for all
    // of them.
    executor.shutdown();

    while (true) {
      executor.awaitTermination(1, TimeUnit.SECONDS);

      if (executor.isTerminated()) {
        // Reports the shared flag, which starts true and is only cleared by notifyUploadFailure.
        // It is never reset, so a failure in the removals list also makes the changes list report
        // false.
        return listUploadSucceeded.get();
      }

      if (cancellationTrigger != null && cancellationTrigger.isAborted()) {
        // shutdownNow interrupts running tasks and returns the queued ones, which are counted as
        // skipped.
        List<Runnable> skipped = executor.shutdownNow();
        consoleLog.warn("Number of skipped files due to cancel request: " + skipped.size());
        return false;
      }
    }
  }

  private boolean uploadFilesAsBatches(Collection<RebelAction> collection) {
    return batched(
      collection,
      (byte[] body, Collection<RebelAction> batch) -> {
        // Throwing here makes batched() stop and return false, so no further batches are sent
        // after a cancel.
        if (cancellationTrigger != null && cancellationTrigger.isAborted()) {
          throw new RuntimeException("sync aborted");
        }

        try {
          ConsoleLog.setLogPrefix("[upload_" + instanceCounter.incrementAndGet() + "] ");

          for (EventListener listener : getEventListeners()) {
            for (RebelAction action : batch) {
              listener.fileUploadStarting(action);
            }
          }

          for (RebelAction action : batch) {
            if (action.opType == OpType.fileDeleted) {
              consoleLog.info(getLoggingPrefix() + "Batch deleting remote resource '{}'", action.rebelFile.getRemotePath());
            } else {
              consoleLog.info(getLoggingPrefix() + "Batch uploading resource '{}' as '{}'",
                              action.rebelFile.getSource().getPath(), action.rebelFile.getRemotePath());
            }
          }
          consoleLog.info(getLoggingPrefix() + "Starting batch upload, size " + body.length);

          RemotingClient.RemotingHttpResponse response = uploadBatch(body);
          // Any answer other than "OK" fails the batch with ERR_UPLOAD_FAILED.
          if (!response.getRebelResponse().equals("OK")) {
            consoleLog.error("Failed to upload: Response code != OK; Response is " + response.getResponseMessage());
            throw new RemotingException(ErrorCode.ERR_UPLOAD_FAILED);
          }

          for (EventListener listener : getEventListeners()) {
            for (RebelAction action : batch) {
              listener.fileUploaded(action, true);
            }
          }
        } catch (Throwable t) {
          // Every action in the failed batch is reported as not uploaded, then the error is
          // rethrown to stop batched().
          for (EventListener listener : getEventListeners()) {
            for (RebelAction action : batch) {
              listener.fileUploaded(action, false);
            }
          }

          throw t;
        }
      }
    );
  }

  /**
   * Packs actions greedily in order. When the next action's bytes do not fit, the current batch is
   * sent and a new writer starts with that action; e.g. if A and B fit but C does not, it sends
   * [A, B], then [C].
   */
  private boolean batched(Collection<RebelAction> actions, BatchUploader uploader) {
    try {
      BatchWriter writer = new BatchWriter();
      for (RebelAction action : actions) {
        // Every action's data is read here, before it is placed in a batch.
        byte[] data = action.read();
        if (!writer.hasCapacityFor(data)) {
          uploader.upload(writer.complete(), writer.items);
          writer = new BatchWriter();
        }
        writer.add(action, data);
      }
      // Sends the last partial batch; skipped when nothing is left.
      if (!writer.items.isEmpty()) {
        uploader.upload(writer.complete(), writer.items);
      }
    } catch (Throwable t) {
      notifyUploadFailure();
      consoleLog.error(getLoggingPrefix() + "Error uploading resource", t);
      return false;
    }
    return true;
  }

  protected void commit() {
    for (EventListener listener : listeners) {
      listener.commitStarting();
    }

    consoleLog.debug("Committing transaction");
    RemotingClient.RemotingHttpResponse response = remotingClient.commitTransaction();
    // On failure it throws before finished is called, so the timing and stats listeners do not
    // run.
    if (!response.getRebelResponse().equals("OK")) {
      consoleLog.error(getLoggingPrefix() + "Failed to commit: " + response.getResponseMessage());
      throw new RemotingException(ErrorCode.ERR_COMMIT_FAILED);
    }

    for (EventListener listener : listeners) {
      // Each listener gets commited and then finished before the next listener is called.
      listener.commited(true);
      listener.finished(true);
    }
  }

  protected void rollback() {
    for (EventListener listener : listeners) {
      listener.rollbackStarting();
    }

    consoleLog.warn(getLoggingPrefix() + "Rolling back transaction");
    RemotingClient.RemotingHttpResponse response = remotingClient.rollbackTransaction();

    String returnCode = response.getRebelResponse();
    if (!returnCode.equals("OK")) {
      String message = response.getResponseMessage();
      // Falls back to the return code, e.g. code "ERROR" with an empty message logs "Rollback
      // failed: ERROR".
      if (message == null || message.length() == 0) {
        message = returnCode;
      }
      consoleLog.error(getLoggingPrefix() + "Rollback failed: " + message);
      throw new RemotingException(ErrorCode.ERR_ROLLBACK_FAILED);
    }

    for (EventListener listener : listeners) {
      listener.rolledBack(true);
      listener.finished(false);
    }
  }

  public void close() {
    // Not called by synchronize(), so the caller must close the client once done.
    remotingClient.close();
  }

  protected int getRemovedFilesSize() {
    return removedFileMap.size();
  }

  protected int getChangedFilesSize() {
    return changedFileMap.size();
  }

  public List<RebelAction> getChanges() {
    // A new list with changes first, then removals; changing it does not touch the maps.
    List<RebelAction> res = new ArrayList<RebelAction>();
    res.addAll(changedFileMap.values());
    res.addAll(removedFileMap.values());
    return res;
  }

  public final String getLoggingPrefix() {
    // For example, "[Project p, server s] ", using the server's name or URL.
    return String.format("[Project %s, server %s] ", getProject().getName(), getRemoteServer().getNameOrUrl());
  }

  public void notifyUploadFailure() {
    // One-way: nothing in this class sets the flag back to true.
    listUploadSucceeded.set(false);
  }


  /**
   * The callback batched() calls with each serialized batch and the actions it holds; any
   * exception it throws ends the upload as failed.
   */
  interface BatchUploader {
    void upload(byte[] batch, Collection<RebelAction> actions) throws Exception;
  }
}
