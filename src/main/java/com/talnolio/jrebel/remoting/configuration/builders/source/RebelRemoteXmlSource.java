package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.File;

/**
 * A project's rebel-remote.xml on disk, read as its rebel.xml is.
 */
public class RebelRemoteXmlSource extends RebelXmlSource {

  public RebelRemoteXmlSource(File file) {
    super(file);
  }
}
