package org.zeroturnaround.jrebel.ide.common.notifications.producers;

import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;

/**
 * A notification with a title and an HTML body: the title is the short version of the message, the body the long one.
 */
public class HtmlMessageProducer implements MessageProducer {

  private static final long serialVersionUID = 1L;

  private final String title;
  private final String body;

  public HtmlMessageProducer(String title, String body) {
    this.title = title;
    this.body = body;
  }

  public String getTitle() {
    return title;
  }

  public String getBody() {
    return body;
  }

  @Override
  public String produceMessage(UserNotifications source, Notification notification, boolean extendInfo) {
    return extendInfo ? body : title;
  }

  @Override
  public String toString() {
    return HtmlMessageProducer.class.getName() + "(title=" + title + ", body=" + body + ")";
  }
}
