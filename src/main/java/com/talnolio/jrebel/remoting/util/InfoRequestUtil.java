package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.net.RemotingClient;

import java.util.Collections;

/**
 * Test Connection: asks a remote server who it is, off the caller's thread.
 */
public final class InfoRequestUtil {

  public interface ConnectionStatusListener {
    void status(String message, boolean success, boolean finished);
  }

  private InfoRequestUtil() {
  }

  public static void checkConnection(RemoteServerConfiguration server, ConnectionStatusListener listener, String clientVersion) {
    listener.status("Connecting to " + server.getUrl() + "...", true, false);
    Thread thread = new Thread(() -> {
      RemotingClient client = null;
      try {
        client = new RemotingClient(server);
        RemotingClient.RemotingHttpResponse response =
            client.send("info", Collections.singletonMap("x-rebel-client-version", String.valueOf(clientVersion)), null);
        if (!"OK".equals(response.getRebelResponse())) {
          throw RemotingException.fromServerResponse(response.getRebelResponse(), response.getResponseMessage(), response.getServerVersion());
        }
        listener.status("Connection successful. JRebel " + response.getServerVersion() + " on the server.", true, true);
      } catch (Exception e) {
        listener.status(e.getMessage(), false, true);
      } finally {
        if (client != null) {
          client.close();
        }
      }
    }, "rebel-remote-connection-check");
    thread.setDaemon(true);
    thread.start();
  }
}
