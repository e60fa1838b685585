package org.zeroturnaround.jrebel.ide.common.notifications;

import java.io.Serializable;

/**
 * Produces the text of a notification when it is shown.
 */
public interface MessageProducer extends Serializable {

  /**
   * @param extendInfo true for the long version of the message, false for the short one
   */
  String produceMessage(UserNotifications source, Notification notification, boolean extendInfo);

}
