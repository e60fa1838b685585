/*
 * Holds a snapshot of a transaction: the project name, the server name or URL, and the failure
 * message taken at construction. Equality and hash use only those three strings, so infos for
 * different transactions with the same project, server and message are equal.
 */
package com.talnolio.jrebel.remoting;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.EqualsBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.HashCodeBuilder;

public class TransactionInfo {
  private Transaction transaction;
  private String project;
  private String server;
  private String exception;

  /**
   * Leaves every field null.
   */
  public TransactionInfo() {
  }

  public TransactionInfo(Transaction transaction) {
    this.transaction = transaction;
    this.project = transaction.getProject().getName();
    this.server = transaction.getRemoteServer().getNameOrUrl();
    // The exception field stays null without a failure, and also when the failure's message is
    // null.
    if (transaction.hasException()) {
      this.exception = transaction.getException().getMessage();
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    // Needs the exact same class, so a subclass instance is never equal.
    if (obj.getClass() != getClass()) {
      return false;
    }
    TransactionInfo rhs = (TransactionInfo) obj;
    return new EqualsBuilder().
            append(project, rhs.project).
            append(server, rhs.server).
            append(exception, rhs.exception).
            isEquals();
  }

  @Override
  public int hashCode() {
    HashCodeBuilder b = new HashCodeBuilder();
    b.append(project);
    b.append(server);
    b.append(exception);
    return b.toHashCode();
  }

  public Transaction getTransaction() {
    return transaction;
  }

  public String getException() {
    return exception;
  }

  public String getProject() {
    return project;
  }

  public String getServer() {
    return server;
  }
}
