/*
 * Parses jr-setup.json into remote server configurations and setup projects. parse() reads the
 * file's root JSON object and takes its remoteServers and projects arrays, where an absent key
 * gives an empty array. It builds one RemoteServerConfiguration per server entry and leaves
 * project entries to SetupImportProjectParser. The whole parse aborts with ImportException on any
 * of these: unreadable, blank or unparseable content, an unparseable server URL, or a server with
 * authentication on but no password.
 */
package com.talnolio.jrebel.remoting.util.setup;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.setup.ImportException;
import org.zeroturnaround.jrebel.ide.common.setup.JsonImportUtil;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProject;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProjectParser;

class SetupJsonImportParser {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SetupJsonImportParser.class);
  private static final String JSON_REMOTE_SERVERS_KEY_ROOT = "remoteServers";
  private static final String JSON_PROJECTS_KEY_ROOT = "projects";

  @NotNull
  SetupJsonImportParseResult parse(@NotNull File file) throws ImportException {
    // getJsonArray reads and parses the file again for each key, so every parse reads the file
    // twice.
    JSONArray serversJson = getJsonArray(file, JSON_REMOTE_SERVERS_KEY_ROOT);
    JSONArray projectsJson = getJsonArray(file, JSON_PROJECTS_KEY_ROOT);
    List<RemoteServerConfiguration> servers = parseServers(serversJson);
    List<SetupImportProject> projectsList = SetupImportProjectParser.loadFromJsonArray(projectsJson);
    return new SetupJsonImportParseResult(servers, projectsList);
  }

  @NotNull
  private List<RemoteServerConfiguration> parseServers(@NotNull JSONArray remoteServersJson) throws ImportException {
    List<RemoteServerConfiguration> servers = new ArrayList<RemoteServerConfiguration>();
    // The first bad entry throws, so a file with one invalid server yields no servers at all
    // rather than a partial list.
    for (Object serverJson : remoteServersJson) {
      RemoteServerConfiguration server = remoteServerFromJson((JSONObject) serverJson);
      if (server == null) {
        throw new ImportException(String.format("Failed to parse server from %s", serverJson));
      }
      if (isInvalidConfiguration(server)) {
        throw new ImportException(String.format("Invalid server configuration %s - authentication enabled but no password", serverJson));
      }

      servers.add(server);
    }

    return servers;
  }

  private boolean isInvalidConfiguration(@NotNull RemoteServerConfiguration server) {
    // Only a null password is rejected here; any non-null string, the empty one included, passes.
    return server.isUseServerAuthentication() && server.getServerAuthenticationPassword() == null;
  }

  @NotNull
  private JSONArray getJsonArray(@NotNull File file, String key) throws ImportException {
    JSONArray array = (JSONArray) getRootJson(file).get(key);
    // A missing key maps to an empty array so callers can iterate without a null check.
    return array == null ? new JSONArray() : array;
  }

  @NotNull
  private JSONObject getRootJson(@NotNull File file) throws ImportException {
    String jsonString = readJsonString(file);
    // readJsonString returns null on an I/O failure and isBlank is true for null, so an unreadable
    // file and an empty or whitespace-only file both end here.
    if (StringUtils.isBlank(jsonString)) {
      throw new ImportException(String.format("Setup file %s has empty content", file));
    }

    JSONObject json = parseJson(jsonString);
    if (json == null) {
      throw new ImportException(String.format("Failed to parse json %s", jsonString));
    }

    return json;
  }

  @Nullable
  private JSONObject parseJson(@NotNull String jsonString) {
    // JSONValue.parse yields null for text that is not valid JSON, which getRootJson turns into an
    // ImportException.
    return (JSONObject) JSONValue.parse(jsonString);
  }

  @Nullable
  private String readJsonString(@NotNull File file) {
    try {
      return FileUtils.readFileToString(file);
    }
    catch (IOException e) {
      log.error("Failed to read file {} contents", file, e);
      return null;
    }
  }

  @Nullable
  private RemoteServerConfiguration remoteServerFromJson(@NotNull JSONObject json) throws ImportException {
    RemoteServerConfiguration remoteServerConfiguration = new RemoteServerConfiguration();
    remoteServerConfiguration.setName(JsonImportUtil.getString(json, "name"));
    // Sync defaults to enabled when serverEnabled is absent, while both authentication flags below
    // default to off.
    remoteServerConfiguration.setSyncEnabled(JsonImportUtil.getBoolean(json, "serverEnabled", true));
    String url = JsonImportUtil.getString(json, "url");
    // A null URI makes this method return null, which parseServers reports as a server it failed
    // to parse.
    URI uri = RemoteServerConfiguration.parseUrl(url);
    if (uri != null) {
      remoteServerConfiguration.setUrl(uri);
    } else {
      log.error("Couldn't parse remote server URL [" + url + "]");
      return null;
    }

    remoteServerConfiguration.setUseServerAuthentication(JsonImportUtil.getBoolean(json, "useServerAuthentication", false));
    // The password is stored even when useServerAuthentication is false; parseServers requires it
    // only when that flag is on.
    remoteServerConfiguration.setServerAuthenticationPassword(JsonImportUtil.getString(json, "serverAuthenticationPassword"));

    remoteServerConfiguration.setUseHttpBasicAuthentication(JsonImportUtil.getBoolean(json, "useHttpBasicAuthentication", false));
    remoteServerConfiguration.setHttpBasicAuthenticationUser(JsonImportUtil.getString(json, "httpBasicAuthenticationUser"));
    remoteServerConfiguration.setHttpBasicAuthenticationPassword(JsonImportUtil.getString(json, "httpBasicAuthenticationPassword"));

    return remoteServerConfiguration;
  }

}
