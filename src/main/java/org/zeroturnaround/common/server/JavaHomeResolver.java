package org.zeroturnaround.common.server;

import org.zeroturnaround.common.Maybe;

public interface JavaHomeResolver {

  /**
   * Get the java.home for the server.
   */
  Maybe<String> getJavaHome();
}
