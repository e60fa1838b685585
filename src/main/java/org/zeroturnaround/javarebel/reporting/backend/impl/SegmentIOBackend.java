package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Sends messages to the cloud metrics service in the Segment HTTP API form: one POST of
 * {@code {"batch": [identify, track]}} to {@code <rebel.metrics.url>/v1/batch}, the user being the
 * license's GUID. The service's address comes only from the setting {@code rebel.metrics.url}
 * (system property or jrebel.properties); without it nothing can be sent.
 */
public class SegmentIOBackend implements MessageBackend {

  private static final Logger log = LoggerFactory.getLogger("Metrics");

  public static final String URL_PROPERTY = "rebel.metrics.url";
  private static final int TIMEOUT_MS = 10000;

  private final Preferences preferences;

  /** The statistics are already in the messages; delivery needs only the preferences. */
  public SegmentIOBackend(MetricsStatistics stats, Preferences preferences) {
    this.preferences = preferences;
  }

  @Override
  public void sendMessage(ReportMessage message) throws IOException {
    String base = RebelConf.getProperty(URL_PROPERTY);
    if (base == null || base.trim().isEmpty()) {
      throw new IOException("No metrics service address (" + URL_PROPERTY + ") set");
    }
    MessageType type = message.getType();
    String userId = message.getLicenseInfo() == null ? null : message.getLicenseInfo().getGuid();
    JSONArray batch = new JSONArray();
    if (type.shouldIdentify(message.getLicenseInfo())) {
      JSONObject identify = new JSONObject();
      identify.put("type", "identify");
      identify.put("userId", userId);
      identify.put("traits", new JSONObject(message.getIdentifyProperties()));
      identify.put("timestamp", message.getTimestamp());
      batch.add(identify);
    }
    if (type.shouldTrack(message.getLicenseInfo(), preferences)) {
      JSONObject track = new JSONObject();
      track.put("type", "track");
      track.put("userId", userId);
      track.put("event", type.getName());
      track.put("properties", new JSONObject(message.getTrackProperties()));
      track.put("timestamp", message.getTimestamp());
      batch.add(track);
    }
    if (batch.isEmpty()) {
      return;
    }
    JSONObject body = new JSONObject();
    body.put("batch", batch);
    post(new URL(base.replaceAll("/+$", "") + "/v1/batch"), body.toJSONString(), type.useProxy());
    log.debug("Sent {} message", type.getName());
  }

  private static void post(URL url, String json, boolean useProxy) throws IOException {
    HttpURLConnection con = (HttpURLConnection) (useProxy ? url.openConnection() : url.openConnection(Proxy.NO_PROXY));
    try {
      con.setConnectTimeout(TIMEOUT_MS);
      con.setReadTimeout(TIMEOUT_MS);
      con.setDoOutput(true);
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      OutputStream out = con.getOutputStream();
      try {
        out.write(json.getBytes(StandardCharsets.UTF_8));
      } finally {
        out.close();
      }
      int code = con.getResponseCode();
      if (code / 100 != 2) {
        throw new IOException("Metrics service answered " + code);
      }
    } finally {
      con.disconnect();
    }
  }
}
