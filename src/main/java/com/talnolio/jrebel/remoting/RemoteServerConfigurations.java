package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The remote servers: those of the IDE instance, and per module the server selection and its own server.
 * Kept in the IDE's and the modules' storage.
 */
public class RemoteServerConfigurations {

  public enum ServerSelection {
    OFF,
    MODULE
  }

  private static final String KEY_INSTANCE_SERVERS = "remote.servers";
  private static final String KEY_SERVER_SELECTION = "remote.server.selection";
  private static final String KEY_MODULE_SERVER = "remote.server.module";

  public ServerSelection getServerSelection(IdeModule module) {
    String value = module.storage().getString(KEY_SERVER_SELECTION);
    return ServerSelection.MODULE.name().equals(value) ? ServerSelection.MODULE : ServerSelection.OFF;
  }

  public void setServerSelection(IdeModule module, ServerSelection selection) {
    module.storage().setString(KEY_SERVER_SELECTION, selection.name());
  }

  public RemoteServerConfiguration getModuleSpecificRemoteServer(IdeModule module) {
    Object json = JSONValue.parse(String.valueOf(module.storage().getString(KEY_MODULE_SERVER)));
    return json instanceof JSONObject ? RemoteServerConfiguration.fromJson((JSONObject) json) : null;
  }

  public void setModuleSpecificRemoteServer(IdeModule module, RemoteServerConfiguration server) {
    module.storage().setString(KEY_MODULE_SERVER, server.toJson().toJSONString());
  }

  public synchronized List<RemoteServerConfiguration> getInstanceServers() {
    List<RemoteServerConfiguration> servers = new ArrayList<RemoteServerConfiguration>();
    Object json = JSONValue.parse(String.valueOf(instanceStorage().getString(KEY_INSTANCE_SERVERS)));
    if (json instanceof JSONArray) {
      for (Object server : (JSONArray) json) {
        servers.add(RemoteServerConfiguration.fromJson((JSONObject) server));
      }
    }
    return servers;
  }

  @SuppressWarnings("unchecked")
  public synchronized void added(List<RemoteServerConfiguration> servers) {
    JSONArray json = new JSONArray();
    for (RemoteServerConfiguration server : getInstanceServers()) {
      json.add(server.toJson());
    }
    for (RemoteServerConfiguration server : servers) {
      json.add(server.toJson());
    }
    instanceStorage().setString(KEY_INSTANCE_SERVERS, json.toJSONString());
  }

  private static IdeStorage instanceStorage() {
    return IdeInstance.getInstance().storage();
  }
}
