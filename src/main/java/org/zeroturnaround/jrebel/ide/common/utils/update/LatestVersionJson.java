/*
 * Downloads a JSON document of version information once at construction and answers, per product,
 * which versions are deprecated and which version is the latest. The public constructor fetches
 * the text over HTTP through getConfigurationFile, the package-private one takes the text
 * directly, and parseJson turns it into the final json field. A missing or unparseable document
 * becomes an empty object, so later lookups give null or empty lists. getLatestVersion uses
 * getDeprecatedVersions and isDeprecated to withhold the latest version from deprecated platforms
 * and otherwise returns the "latestVersions" entry for the product.
 */
package org.zeroturnaround.jrebel.ide.common.utils.update;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpGet;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;

/**
 * This class gets a Json with version configuration from
 * {@value #LATEST_VERSION_ENDPOINT} and offers methods
 * to check if running version is subject of deprecation
 * and also to check the latest available version.
 *
 */
public class LatestVersionJson {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LatestVersionJson.class);

  /**
   * getEndpointUrl lets the configuration key "rebel.ide.test.version_info_url" override this
   * default.
   */
  private static final String LATEST_VERSION_ENDPOINT = "https://update.vendor.example/jrebel/version-info.json";

  private final JSONObject json;

  public LatestVersionJson() {
    // Makes a blocking network request with a 20-second timeout during construction; a failed
    // request gives null and so an empty JSON object.
    this(getConfigurationFile());
  }

  LatestVersionJson(String config) {
    json = parseJson(config);
  }

  private JSONObject parseJson(String config) {
    // A null config from a failed download and text for which JSONValue.parse returns null both
    // become an empty object.
    if(config == null) return new JSONObject();
    JSONObject json = (JSONObject) JSONValue.parse(config);
    if(json == null) return new JSONObject();
    return json;
  }

  @Nullable
  public String getLatestVersion(@NotNull Product platform, @NotNull PlatformVersion version) {
    List<String> deprecatedVersionsForMyIDE = getDeprecatedVersions(platform);
    // A deprecated version gets null, the same result as when no latest version is published.
    if (isDeprecated(version, deprecatedVersionsForMyIDE)) {
      return null;
    } else {
      return getLatestAvailableVersion(platform);
    }
  }

  boolean isDeprecated(@NotNull PlatformVersion version, List<String> deprecatedVersionsForMyIDE) {
    // Works on a copy so retainAll leaves the caller's list unchanged. Example: deprecated
    // ["8.1","8.2"] and matchable ["8.2","8"] leave ["8.2"], so the result is true.
    List<String> versions = new ArrayList<String>(deprecatedVersionsForMyIDE);
    versions.retainAll(version.getMatchableVersions());
    return !versions.isEmpty();
  }

  @Nullable
  String getLatestAvailableVersion(@NotNull Product ide) {
    // Expected shape is an object under "latestVersions" that maps product ids to version strings;
    // a missing object or key gives null.
    JSONObject latestVersions = (JSONObject) json.get("latestVersions");
    if(latestVersions == null) return null;
    return (String) latestVersions.get(getProductId(ide));
  }

  @NotNull
  List<String> getDeprecatedVersions(@NotNull Product ide) {
    List<String> results = new ArrayList<String>();
    // "deprecatedVersions" is expected to map product ids to arrays of version strings; a missing
    // object or key gives an empty list.
    JSONObject deprecatedVersions = (JSONObject) json.get("deprecatedVersions");
    if(deprecatedVersions == null) return results;
    JSONArray versionsFor = (JSONArray) deprecatedVersions.get(getProductId(ide));
    if(versionsFor == null) return results;
    for (Object obj : versionsFor) {
      results.add((String) obj);
    }
    return results;
  }

  private String getProductId(Product ide) {
    // Locale.US keeps the key independent of the default locale, where a Turkish locale would
    // lowercase "I" to a dotless i; a constant named ECLIPSE would map to "eclipse".
    return ide.name().toLowerCase(Locale.US);
  }

  @Nullable
  private static String getConfigurationFile() {
    ProxySettings proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(getEndpointUrl());
    try {
      // try-with-resources closes the client even when the body is returned from inside the block.
      try (CloseableHttpClient httpClient = new HttpClientBuilder()
          .withProxySettings(proxySettings)
          .withTimeout(TimeUnit.SECONDS.toMillis(20L))
          .build()) {
        HttpGet request = new HttpGet(getEndpointUrl().toURI());
        HttpResponse response = httpClient.execute(request);
        int i = response.getStatusLine().getStatusCode();
        log.trace("Got status code {}", i);
        // Any other status falls through to null without a warning; only IOException and
        // URISyntaxException are logged.
        if(i == 200) {
          return EntityUtils.toString(response.getEntity());
        }
      }
    } catch (IOException | URISyntaxException e) {
      log.warn("Error checking new version available", e);
    }
    return null;
  }

  private static URL getEndpointUrl() {
    try {
      String url = RebelConf.getString("rebel.ide.test.version_info_url", LATEST_VERSION_ENDPOINT);
      return new URL(url);
    } catch (MalformedURLException e) {
      // A malformed override URL surfaces as IllegalStateException, which the catch in
      // getConfigurationFile does not handle.
      throw new IllegalStateException(e);
    }
  }



}
