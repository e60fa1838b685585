/*
 * Represents one file operation sent to the remoting server inside a Transaction, and runs it as a
 * task. run tells the transaction's listeners the upload is starting, uploads through the
 * transaction and then reports success or failure to every listener. Any throwable is caught, so
 * failures surface only through the transaction's failure notice and the listener callbacks. read,
 * addMetadataHeaders and writeMetadataAsEntry supply the file body and the metadata that go with
 * the request.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.util.UriUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

/**
 * Encapsulates a JRebel remoting action: an upload or delete request for a single file.
 */
public class RebelAction implements Runnable {

  private final static ConsoleLog consoleLog = ConsoleLog.getInstance(RebelAction.class);
  /**
   * Shared by all instances; each run takes the next value for its log prefix, so the third run
   * logs as "[upload_3] ".
   */
  private static final AtomicInteger instanceCounter = new AtomicInteger();

  public final RebelFile rebelFile;
  public final OpType opType;
  /**
   * Neither final nor set by the constructor, yet run dereferences it, so it must be assigned
   * before the action runs.
   */
  public Transaction transaction;

  public RebelAction(final RebelFile rebelFile, final OpType opType) {
    this.rebelFile = rebelFile;
    this.opType = opType;
  }

  @Override
  public void run() {
    ConsoleLog.setLogPrefix("[upload_" + instanceCounter.incrementAndGet() + "] ");
    for (final EventListener listener : this.transaction.getEventListeners()) {
      listener.fileUploadStarting(this);
    }
    consoleLog.debug("Sending {} request: '{}'", this.opType, rebelFile.getRemotePath());
    try {
      if (opType == OpType.fileDeleted) {
        consoleLog.info(transaction.getLoggingPrefix() + "Deleting remote resource '{}'", rebelFile.getRemotePath());
      } else {
        consoleLog.info(transaction.getLoggingPrefix() + "Uploading resource '{}' as '{}'", rebelFile.getSource().getPath(), rebelFile.getRemotePath());
      }
      RemotingClient.RemotingHttpResponse response = this.transaction.uploadFile(this);
      // Any response other than exactly "OK" counts as a failure; the exception thrown here is
      // caught below, so it takes the same path as I/O errors.
      if (!response.getRebelResponse().equals("OK")) {
        consoleLog.error("Failed to upload: Response code != OK; Response is " + response.getResponseMessage());
        throw new RemotingException(RemotingException.ErrorCode.ERR_UPLOAD_FAILED);
      }
      for (final EventListener listener : this.transaction.getEventListeners()) {
        listener.fileUploaded(this, true);
      }
    } catch (Throwable t) {
      this.transaction.notifyUploadFailure();
      consoleLog.error("{}Error uploading resource: {}", transaction.getLoggingPrefix(), t.getMessage());
      // Without a message the line above shows nothing useful, so the throwable itself is logged
      // as well.
      if (t.getMessage() == null) {
        consoleLog.error(t);
      }
      for (final EventListener listener : this.transaction.getEventListeners()) {
        listener.fileUploaded(this, false);
      }
    }
  }

  public byte[] read() throws IOException {
    // Only added or modified files have content; any other operation returns null, so callers must
    // allow for a missing body.
    if (opType == OpType.fileAdded || opType == OpType.fileModified) {
      try (final InputStream is = rebelFile.getSource().getInputStream()) {
        return IOUtils.toByteArray(is);
      }
    }
    return null;
  }

  public void addMetadataHeaders(Map<String, String> headers) {
    String normalizedPath = rebelFile.getRemotePath();
    headers.put("x-rebel-path", normalizedPath);
    headers.put("x-rebel-restype", rebelFile.getResType().toString());
    // The hash is sent only with content, and an operation type other than the three checked here
    // gets no x-rebel-optype header.
    if (opType == OpType.fileAdded || opType == OpType.fileModified) {
      headers.put("x-rebel-optype", "add/change");
      headers.put("x-rebel-hash", rebelFile.getSource().getHash());
    } else if (opType == OpType.fileDeleted) {
      headers.put("x-rebel-optype", "delete");
    }
  }

  public ZipEntry writeMetadataAsEntry() {
    Map<String, String> metadata = new HashMap<>();
    addMetadataHeaders(metadata);
    metadata.remove("x-rebel-path"); // "x-rebel-path" is removed because it is stored as the entry name
    ZipEntry zipEntry = new ZipEntry(rebelFile.getRemotePath());
    // The remaining metadata (restype, optype and, for content, hash) travels URL-encoded in the
    // entry comment.
    zipEntry.setComment(UriUtil.asUrlEncoded(metadata));
    return zipEntry;
  }

  @Override public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final RebelAction rebelAction = (RebelAction) obj;
    // Equality rests on rebelFile alone, so two actions on the same file are equal even when their
    // operation types differ, matching hashCode.
    if (this.rebelFile == null || rebelAction.rebelFile == null) {
      return false;
    }
    return (rebelFile.equals(rebelAction.rebelFile));
  }

  @Override public int hashCode() {
    return this.rebelFile.hashCode();
  }

  @Override
  public String toString() {
    return "RebelAction{" +
      "opType=" + opType +
      ", rebelFile='" + rebelFile + '\'' +
      " }";
  }

}
