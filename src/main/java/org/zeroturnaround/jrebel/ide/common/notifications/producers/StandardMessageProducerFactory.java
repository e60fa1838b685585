package org.zeroturnaround.jrebel.ide.common.notifications.producers;

import java.io.Serializable;

public final class StandardMessageProducerFactory {

  private StandardMessageProducerFactory() {}

  /**
   * Creates a message producer that will show exactly same text in long format and in short format.
   * 
   * @param text the text to be used in both long and short formats
   * @return the message producer
   */
  public static StringMessageProducer asString(final String text) {
    return new StringMessageProducer(text, text);
  }

  /**
   * @return the message producer used to build message from properties
   */
  public static PropertiesMessageProducer asProperties() {
    return new PropertiesMessageProducer();
  }

  /**
   * Creates new Object message producer.
   * 
   * @param obj the object
   * @return the message producer
   */
  public static ObjectMessageProducer asObject(Serializable obj) {
    return new ObjectMessageProducer(obj);
  }

}
