/*
 * Defines a click callback for notification links, with two nested helpers: a wrapper whose
 * onClick just forwards to a delegate listener, and a holder for a random UUID string.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.feature;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public interface NotificationLinkListener {
  void onClick();

  class DoNotCloseOnClick implements NotificationLinkListener {

    private NotificationLinkListener delegate;

    public DoNotCloseOnClick(NotificationLinkListener delegate) {
      this.delegate = delegate;
    }

    @Override
    public void onClick() {
      this.delegate.onClick();
    }
  }

  class UID {
    private final String uid;

    public UID() {
      // The id is generated once per instance, and create() does nothing beyond calling this
      // constructor.
      this.uid = UUID.randomUUID().toString();
    }

    public static UID create() {
      return new UID();
    }

    @NotNull
    public String getUid() {
      return uid;
    }
  }
}
