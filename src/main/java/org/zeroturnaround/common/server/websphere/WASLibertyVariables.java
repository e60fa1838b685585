/*
 * Finds JAVA_HOME for a WebSphere Liberty server by reading its env files. readConfig reads
 * etc/server.env, etc/default.env and then the named server's usr/servers/<name>/server.env, in
 * that order. All three are merged into one map, so a key in a later file replaces the same key
 * from an earlier one. Missing or unreadable files add nothing.
 */
package org.zeroturnaround.common.server.websphere;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class WASLibertyVariables {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(WASVariables.class);

  private final File serverHome;
  private final String serverName;

  private WASLibertyVariables(File serverHome, String serverName) {
    this.serverHome = serverHome;
    this.serverName = serverName;
  }

  public static WASLibertyVariables fromServerConfig(File serverHome, String serverName) {
    return new WASLibertyVariables(serverHome, serverName);
  }

  public Maybe<String> getJavaHome() {
    Map<String, String> libertyConfig = readConfig();
    log.debug("webSphere liberty properties: {}", libertyConfig);
    // Gives none when no file defines JAVA_HOME.
    return Maybe.nullable(libertyConfig.get("JAVA_HOME"));
  }

  private Map<String, String> readConfig() {
    List<File> files = Arrays.asList(
      new File(serverHome, "etc/server.env"),
      new File(serverHome, "etc/default.env"),
      new File(serverHome, String.format("usr/servers/%s/server.env", serverName))
    );

    Map<String, String> properties = new LinkedHashMap<>();
    for (File file : files) {
      properties.putAll(readProperties(file));
    }
    return properties;
  }

  private Map<String, String> readProperties(File file) {
    // A missing file is normal here, since any of the three may be absent, and it is skipped
    // without a warning.
    if (!file.exists()) {
      return Collections.emptyMap();
    }
    try {
      List<String> lines = FileUtils.readLines(file, "UTF-8");
      return parseProperties(lines);
    } catch (IOException e) {
      log.warn("Unable to read properties: {}", file, e);
      return Collections.emptyMap();
    }
  }

  private Map<String, String> parseProperties(List<String> lines) {
    Map<String, String> map = new LinkedHashMap<>();
    for (String line : lines) {
      line = line.trim();
      if (line.startsWith("#")) {
        continue;
      }
      // The split happens only at the first "=", so values may contain "=". For example,
      // "JAVA_HOME = /opt/j=1" gives key "JAVA_HOME" and value "/opt/j=1". Lines without "=",
      // including blank ones, are dropped, and quotes are kept as part of the value.
      String[] value = line.split("=", 2);
      if (value.length == 2) {
        map.put(value[0].trim(), value[1].trim());
      }
    }
    return map;
  }
}
