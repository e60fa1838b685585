package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.IOException;

/**
 * Where a configuration file's content comes from.
 */
public interface ConfigurationSource {

  String getContent() throws IOException;

  String getPathDescription();
}
