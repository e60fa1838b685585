package org.zeroturnaround.jrebel.ide.common.notifications.producers;

/**
 * A notification with a title and an HTML body: the title is the short version of the message, the body the long one.
 */
public class HtmlMessageProducer extends StringMessageProducer {

    private static final long serialVersionUID = 1L;

    public HtmlMessageProducer(String title, String body) {
        super(title, body);
    }

    public String getBody() {
        return getLongVersion();
    }
}
