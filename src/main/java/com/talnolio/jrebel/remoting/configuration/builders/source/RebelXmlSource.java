package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A project's rebel.xml (or another configuration file) on disk.
 */
public class RebelXmlSource implements ConfigurationSource {

  private final File file;

  public RebelXmlSource(File file) {
    this.file = file;
  }

  public String getContent() throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  public String getPathDescription() {
    return file.getAbsolutePath();
  }

  @Override
  public String toString() {
    return getPathDescription();
  }
}
