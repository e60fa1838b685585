/*
 * Turns the setup JSON file into lists of remote server configurations and projects. parse calls
 * getJsonArray once per top-level key, so the file is read and parsed twice. A missing key yields
 * an empty array, while blank, unreadable or malformed content raises ImportException. Servers are
 * built field by field and validated here, and project parsing is delegated to
 * SetupImportProjectParser. One bad server aborts the whole parse rather than being skipped.
 */
package org.zeroturnaround.jrebel.ide.common.utils.setup;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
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

  /**
   * A file holding only remoteServers yields an empty project list, not an error.
   */
  @NotNull
  SetupJsonImportParseResult parse(@NotNull File file) throws ImportException {
    JSONArray serversJson = getJsonArray(file, JSON_REMOTE_SERVERS_KEY_ROOT);
    JSONArray projectsJson = getJsonArray(file, JSON_PROJECTS_KEY_ROOT);

    List<RemoteServerConfiguration> parsedServers = parseServers(serversJson);
    List<SetupImportProject> parsedProjects = SetupImportProjectParser.loadFromJsonArray(projectsJson);

    return new SetupJsonImportParseResult(parsedServers, parsedProjects);
  }

  /**
   * Each element is cast to JSONObject. A null from remoteServerFromJson means the URL did not
   * parse, and the error names the server by its raw "name" value.
   */
  @NotNull
  private List<RemoteServerConfiguration> parseServers(@NotNull JSONArray serversJson) throws ImportException {
    List<RemoteServerConfiguration> servers = new ArrayList<RemoteServerConfiguration>();
    for (Object serverObject : serversJson) {
      RemoteServerConfiguration server = remoteServerFromJson((JSONObject)serverObject);
      if (server == null) {
        throw new ImportException(String.format("Failed to parse server %s", ((JSONObject)serverObject).get("name")));
      }
      if (isInvalidConfiguration(server)) {
        throw new ImportException(String.format("Invalid server configuration %s - authentication enabled but no password", ((JSONObject)serverObject).get("name")));
      }
      servers.add(server);
    }
    return servers;
  }

  /**
   * Only server authentication is checked: with it enabled, a null password is rejected and any
   * non-null password passes.
   */
  private boolean isInvalidConfiguration(@NotNull RemoteServerConfiguration server) {
    return server.isUseServerAuthentication() && server.getServerAuthenticationPassword() == null;
  }

  /**
   * An absent key gives a fresh empty JSONArray so callers iterate without null checks; a present
   * value is cast, so it must be an array.
   */
  @NotNull
  private JSONArray getJsonArray(@NotNull File file, String entryKey) throws ImportException {
    JSONObject root = getRootJson(file);

    JSONArray jsonArray = (JSONArray)root.get(entryKey);
    if (jsonArray == null) {
      return new JSONArray();
    }

    return jsonArray;

  }

  @NotNull
  private JSONObject getRootJson(@NotNull File file) throws ImportException {
    String jsonString = readJsonString(file);

    // isBlank also covers the null from readJsonString, so a read failure is logged there and then
    // surfaces as this empty-content error.
    if (StringUtils.isBlank(jsonString)) {
      throw new ImportException(String.format("Setup file %s has empty content", file));
    }

    JSONObject root = parseJson(jsonString);
    if (root == null) {
      // the file content may hold passwords, so only the file is named
      throw new ImportException(String.format("Failed to parse json %s", file));
    }
    return root;
  }

  @Nullable
  private JSONObject parseJson(@NotNull String jsonString) {
    return (JSONObject)JSONValue.parse(jsonString);
  }

  @Nullable
  private String readJsonString(@NotNull File file) {
    try {
      return FileUtils.readFileToString(file, Charset.defaultCharset());
    }
    catch (IOException e) {
      log.error("Failed to read file {} contents", file, e);
      return null;
    }
  }


  /**
   * Returns null only when the url field fails RemoteServerConfiguration.parseUrl. Other fields
   * are copied with defaults: serverEnabled is true, and both authentication flags are false.
   */
  @Nullable
  private RemoteServerConfiguration remoteServerFromJson(@NotNull JSONObject json) throws ImportException {
    RemoteServerConfiguration server = new RemoteServerConfiguration();

    server.setName(JsonImportUtil.getString(json, "name"));

    server.setSyncEnabled(JsonImportUtil.getBoolean(json, "serverEnabled", true));

    String serverUrlString = JsonImportUtil.getString(json, "url");
    URI url = RemoteServerConfiguration.parseUrl(serverUrlString);
    if (url != null) {
      server.setUrl(url);
    }
    else {
      log.error("Couldn't parse remote server URL [" + serverUrlString + "]");
      return null;
    }

    server.setUseServerAuthentication(JsonImportUtil.getBoolean(json, "useServerAuthentication", false));
    // The password is stored even when authentication is off; parseServers checks the pairing
    // afterwards.
    server.setServerAuthenticationPassword(JsonImportUtil.getString(json, "serverAuthenticationPassword"));

    server.setUseHttpBasicAuthentication(JsonImportUtil.getBoolean(json, "useHttpBasicAuthentication", false));
    server.setHttpBasicAuthenticationUser(JsonImportUtil.getString(json, "httpBasicAuthenticationUser"));
    server.setHttpBasicAuthenticationPassword(JsonImportUtil.getString(json, "httpBasicAuthenticationPassword"));

    return server;
  }

}
