package com.talnolio.jrebel.remoting.metrics.provider;

import java.util.Map;

/**
 * Properties added to the IDE's stats message.
 */
public interface AdditionalMetricsPropertiesProvider {

  Map<String, Object> get();
}
