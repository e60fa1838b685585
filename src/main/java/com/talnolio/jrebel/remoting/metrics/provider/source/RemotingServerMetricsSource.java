/*
 * Fetches metrics JSON from a remote server by submitting a StatsRequest built from the stored
 * server configuration. No exception reaches the caller, so callers must handle a null result.
 */
package com.talnolio.jrebel.remoting.metrics.provider.source;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.metrics.RemotingMetricsQueryException;
import com.talnolio.jrebel.remoting.requests.StatsRequest;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RemotingServerMetricsSource implements RemoteMetricsSource {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingServerMetricsSource.class);
  private final RemoteServerConfiguration serverConfiguration;

  public RemotingServerMetricsSource(RemoteServerConfiguration serverConfiguration) {
    this.serverConfiguration = serverConfiguration;
  }

  @Override
  public JSONObject getSourceJson() {
    // Any exception not handled in makeStatsRequest, including its IOException, is logged as an
    // error and turned into null.
    try {
      return makeStatsRequest(serverConfiguration);
    } catch (Exception e) {
      log.error("Unexpected error while getting remote server responses", e);
      return null;
    }
  }


  @Nullable
  private static JSONObject makeStatsRequest(@NotNull RemoteServerConfiguration serverConfiguration) throws IOException {
    try {
      return new StatsRequest(serverConfiguration).submit();
    } catch (RemotingException | RemotingMetricsQueryException e) {
      log.trace("Error - querying remote server metrics failed: " + e.toString());
      return null;
    }
  }
}
