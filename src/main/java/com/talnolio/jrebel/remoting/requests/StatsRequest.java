package com.talnolio.jrebel.remoting.requests;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.metrics.RemotingMetricsQueryException;
import com.talnolio.jrebel.remoting.net.RemotingClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Asks a remote server for its stats (JSON: app server, JRebel and JVM versions, OS, installation guid...).
 */
public class StatsRequest {

  private final RemoteServerConfiguration server;

  public StatsRequest(RemoteServerConfiguration server) {
    this.server = server;
  }

  public JSONObject submit() throws IOException, RemotingMetricsQueryException {
    RemotingClient client = new RemotingClient(server);
    try {
      RemotingClient.RemotingHttpResponse response = client.send("stats", Collections.<String, String>emptyMap(), null);
      if (!"OK".equals(response.getRebelResponse())) {
        throw new RemotingMetricsQueryException("Stats request answered " + response.getRebelResponse() + ": " + response.getResponseMessage());
      }
      Object json = JSONValue.parse(new String(response.getResponseBody(), StandardCharsets.UTF_8));
      if (!(json instanceof JSONObject)) {
        throw new RemotingMetricsQueryException("Stats response is not a JSON object");
      }
      return (JSONObject) json;
    } finally {
      client.close();
    }
  }
}
