package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A project's rebel-remote.xml on disk.
 */
public class RebelRemoteXmlSource implements ConfigurationSource {

  private final File file;

  public RebelRemoteXmlSource(File file) {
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
