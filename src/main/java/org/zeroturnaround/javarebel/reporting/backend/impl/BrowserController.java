package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * The browser route to the metrics service, used when the direct one fails: the tracked event goes the way a
 * browser page sends it, a GET of {@code <rebel.metrics.browser_url>?data=<base64 JSON>}. The address comes only
 * from the setting {@code rebel.metrics.browser_url}.
 */
public class BrowserController implements MessageBackend {

  public static final String URL_PROPERTY = "rebel.metrics.browser_url";

  private final Preferences preferences;
  private final UserMetadata userMetadata;

  public BrowserController(Preferences preferences, UserMetadata userMetadata) {
    this.preferences = preferences;
    this.userMetadata = userMetadata;
  }

  @Override
  public void sendMessage(ReportMessage message) throws IOException {
    String base = RebelConf.getProperty(URL_PROPERTY);
    if (base == null || base.trim().isEmpty()) {
      throw new IOException("No browser metrics address (" + URL_PROPERTY + ") set");
    }
    MessageType type = message.getType();
    if (!type.shouldTrack(message.getLicenseInfo(), preferences)) {
      return;
    }
    Map<String, Object> properties = message.getTrackProperties();
    properties.put("distinct_id", message.getLicenseInfo() == null ? null : message.getLicenseInfo().getGuid());
    properties.put("time", message.getTimestamp());
    if (!properties.containsKey("ide")) {
      properties.put("ide", userMetadata.ide);
    }
    JSONObject event = new JSONObject();
    event.put("event", type.getName());
    event.put("properties", new JSONObject(properties));
    String data = Base64.getEncoder().encodeToString(event.toJSONString().getBytes(StandardCharsets.UTF_8));
    URL url = new URL(base + (base.contains("?") ? "&" : "?") + "data=" + URLEncoder.encode(data, "UTF-8"));
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    try {
      con.setConnectTimeout(10000);
      con.setReadTimeout(10000);
      int code = con.getResponseCode();
      if (code / 100 != 2) {
        throw new IOException("Browser metrics address answered " + code);
      }
    } finally {
      con.disconnect();
    }
  }
}
