/*
 * Immutable pair of an integer activation status code and a licensing message. Each is* predicate
 * tests the code against one fixed value, and equals compares both the code and the message.
 */
package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.LicensingMessage;

public class ActivationStatus
{
  /**
   * The code is stored raw, so a value matching none of the five predicates makes every one of
   * them return false.
   */
  private final int status;
  private final LicensingMessage message;

  public ActivationStatus(int status, LicensingMessage message)
  {
    this.status = status;
    this.message = message;
  }

  public boolean isTimeout()
  {
    return status == 14;
  }

  public boolean isConfirmed()
  {
    return status == 13;
  }

  public boolean isPending()
  {
    return status == 12;
  }

  public boolean isActivated()
  {
    return status == 16;
  }

  public boolean isConfirmationEmailFailed() {
    return status == 15;
  }

  public LicensingMessage getMessage()
  {
    return message;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ActivationStatus that = (ActivationStatus) o;

    if (status != that.status) return false;
    // A null message equals only another null message.
    return message != null ? message.equals(that.message) : that.message == null;
  }

  public String toString()
  {
    return "ActivationStatus[ status=" + status + ", message=" + message + "]";
  }

  @Override
  public int hashCode() {
    throw new UnsupportedOperationException("Implement when you need it");
  }

}
