/*
 * Fetches the latest nightly version from a fixed HTTP endpoint on a single background thread and
 * hands the result to every listener that asked for it. refresh registers a listener and starts a
 * query only if none is already running, so callers arriving mid-query just join the waiting list.
 * The worker sends a GET for the JSON, parses it into a NightlyDto, stores it as lastResponse and
 * notifies listeners. Afterwards it resets the running flag and clears the list. Any failure
 * clears lastResponse and calls gotError instead.
 */
package org.zeroturnaround.jrebel.client.nightly;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.HttpClient;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpGet;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

class NightlyLookup {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NightlyLookup.class);

  private static final String NIGHTLY_ENDPOINT = "http://update.vendor.example/jrebel/nightly-version.json";

  /**
   * Listeners waiting on the current query, guarded by this object's monitor; cleared after each
   * query ends so none carry over into the next one.
   */
  private final List<NightlyLookupListener> listeners;

  private final ExecutorService executor;

  /**
   * True from the moment refresh submits a query until stopSuccess or stopError resets it.
   */
  private AtomicBoolean lookupRunning;

  /**
   * Result of the latest finished query, or null before any finishes or after one fails; volatile
   * so getLastResponse reads it without taking the lock.
   */
  private volatile NightlyDto lastResponse;

  NightlyLookup() {
    listeners = new ArrayList<>();
    executor = ExecutorUtil.newSingleThreadExecutor("rebel-nightly-lookup-%d");
    lookupRunning = new AtomicBoolean(false);
  }

  synchronized void refresh(@NotNull final NightlyLookupListener listener) {
    listeners.add(listener);

    // Only the caller that flips the flag from false to true submits work. Because refresh and
    // both stop methods share one monitor, a listener added here is either notified by the running
    // query or starts a new one itself.
    if (lookupRunning.compareAndSet(false, true)) {
      executor.submit(new Runnable() {
        @Override
        public void run() {
          try {
            NightlyDto dto = queryEndPointAndGetDto();
            // Stored before listeners are notified, so a listener that calls getLastResponse sees
            // the new value.
            lastResponse = dto;
            stopSuccess(dto);
          } catch (Exception e) {
            log.error(e);
            lastResponse = null;
            stopError();
          }
        }
      });
    } else {
      log.debug("Not starting another lookup, using existing running process");
    }
  }

  /**
   * The finally block resets the flag and the list even if a listener throws, so later refresh
   * calls can still start a query; listeners after the one that threw are skipped.
   */
  private synchronized void stopSuccess(NightlyDto dto) {
    try {
      for (NightlyLookupListener listener : listeners) {
        listener.gotResponse(dto);
      }
    } finally {
      lookupRunning.set(false);
      listeners.clear();
    }
  }

  private synchronized void stopError() {
    try {
      for (NightlyLookupListener listener : listeners) {
        listener.gotError();
      }
    } finally {
      lookupRunning.set(false);
      listeners.clear();
    }
  }

  /**
   * Runs the whole fetch and parse synchronously on the calling thread and throws on any failure.
   */
  NightlyDto queryEndPointAndGetDto() throws Exception {
    String nightlyResponse = getNightlyResponse();
    NightlyDto dto = toDto(nightlyResponse);

    log.debug("Server responded with dto: {}", dto);
    return dto;
  }

  String getNightlyResponse() throws IOException {
    return getResponse(NIGHTLY_ENDPOINT);
  }

  private String getResponse(String url) throws IOException {
    // Creates a fresh client per request, closed in finally even when the request or the status
    // check throws.
    CloseableHttpClient client = createHttpClient(url);
    try {
      return makeGetRequest(client, url);
    } finally {
      client.close();
    }
  }

  private String makeGetRequest(HttpClient client, String url) throws IOException {
    HttpGet request = new HttpGet(url);
    log.debug("Querying url {}", url);
    HttpResponse response = client.execute(request);

    int statusCode = response.getStatusLine().getStatusCode();
    log.debug("Got status code {}", statusCode);

    // Reads the body before checking the status so that a failing response's body can go into the
    // exception message.
    String responseString = EntityUtils.toString(response.getEntity());
    log.trace("Got response body:\n{}", responseString);

    // Only exactly 200 counts as success; any other code, including other 2xx codes, throws below.
    if (statusCode == 200) {
      return responseString;
    }

    throw new IllegalStateException("Invalid response: " + responseString);
  }

  private NightlyDto toDto(String nightlyResponse) throws ParseException {
    // Expects an object such as {"version":"1.0","timestamp":"t"}. A top-level array fails this
    // cast, and non-string values fail the casts below. Missing keys come back as null and are
    // rejected next.
    JSONObject object = (JSONObject) new JSONParser().parse(nightlyResponse);
    String version = (String) object.get("version");
    String timestamp = (String) object.get("timestamp");

    if (version == null || timestamp == null) {
      throw new IllegalStateException("Invalid response: " + nightlyResponse);
    }

    Version nightlyVersion = new Version(version);

    return new NightlyDto(nightlyVersion, timestamp);
  }

  @Nullable
  NightlyDto getLastResponse() {
    return lastResponse;
  }

  private static CloseableHttpClient createHttpClient(String url) {
    return new HttpClientBuilder().build();
  }

}
