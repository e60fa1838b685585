package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.net.URI;
import java.util.List;

public final class ServerConfigurationValidator {

  private ServerConfigurationValidator() {
  }

  /**
   * @return true if none of the servers has this URL
   */
  public static boolean isUniqueUrl(URI url, List<RemoteServerConfiguration> servers) {
    for (RemoteServerConfiguration server : servers) {
      if (url != null && url.equals(server.getUrl())) {
        return false;
      }
    }
    return true;
  }
}
