package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.ConfigHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.StatisticsCollector.RedeployStatisticsEvent;

/**
 * Talks to the License Server at the address the user gave: a JSON POST to {@code <address>/<action>},
 * answered with a JSON status ({@code statusCode}, {@code statusMessage}); SUCCESS answers that carry a lease
 * must be signed by the license vendor (see {@link Lease}).
 */
public class LicenseServerClient {
  private static final int FAULT_LICENSE_SERVER = 5;

  private final String url;
  private volatile ActivationException activationError;

  LicenseServerClient(String url) {
    this.url = url == null ? null : url.replaceAll("/+$", "");
  }

  boolean isConfigured() {
    return url != null && (url.startsWith("http://") || url.startsWith("https://"));
  }

  String getUrl() {
    return url;
  }

  String getServerUrl() {
    return url;
  }

  /** Connections are opened per request; nothing stays open. */
  void close() {
  }

  Lease createLease(LicenseRequest request) throws LeaseServerException, ActivationException {
    JSONObject params = new JSONObject();
    params.put("email", request.email);
    params.put("guid", request.guid);
    return lease("lease", params);
  }

  Lease requestOnlineLease() throws LeaseServerException, ActivationException {
    return lease("lease", clientParams());
  }

  Lease requestOfflineLease(int days, boolean autoRenew) throws LeaseServerException, ActivationException {
    JSONObject params = clientParams();
    params.put("offlineDays", days);
    params.put("autoRenew", autoRenew);
    return lease("lease/offline", params);
  }

  Lease updateLease(Lease lease) throws LeaseServerException, ActivationException {
    JSONObject params = clientParams();
    params.put("id", lease.getId());
    return lease("lease/update", params);
  }

  boolean deleteLease(Lease lease) {
    JSONObject params = clientParams();
    params.put("id", lease.getId());
    return answer("lease/delete", params) != null;
  }

  void checkClientStatus(String clientId, String clientToken) throws LeaseServerException, ActivationException {
    JSONObject params = new JSONObject();
    params.put("clientId", clientId);
    params.put("clientToken", clientToken);
    request("client/status", params, false);
  }

  void reportClientStatus(LicenseRequest request) {
    JSONObject params = new JSONObject();
    params.put("clientId", request.clientId);
    params.put("guid", request.guid);
    params.put("email", request.email);
    answer("client/report", params);
  }

  /** The refusal of the last request, or null if it succeeded. */
  ActivationException getActivationError() {
    return activationError;
  }

  void releaseSeat() {
    answer("seat/release", clientParams());
  }

  Set<String> getFeatures() {
    JSONObject json = answer("features", clientParams());
    Set<String> features = new HashSet<String>();
    if (json != null && json.get("features") instanceof JSONArray) {
      for (Object feature : (JSONArray) json.get("features")) {
        features.add(String.valueOf(feature));
      }
    }
    return Collections.unmodifiableSet(features);
  }

  void sendStatistics(RedeployStatisticsEvent event) {
    JSONObject params = clientParams();
    params.put("turnaroundTime", event.getTurnaroundTime());
    answer("statistics", params);
  }

  private static JSONObject clientParams() {
    JSONObject params = new JSONObject();
    params.put("email", ConfigHelper.getActivationEmail());
    params.put("guid", ReportUtil.getGuid());
    return params;
  }

  private Lease lease(String action, JSONObject params) throws LeaseServerException, ActivationException {
    String randomness = UUID.randomUUID().toString();
    params.put("randomness", randomness);
    return Lease.fromResponse(request(action, params, true), randomness);
  }

  /** The SUCCESS answer, or null when the request failed or was refused (logged). */
  private JSONObject answer(String action, JSONObject params) {
    try {
      return request(action, params, false);
    } catch (Exception e) {
      LeaseManager.LOG.info("License Server request '{}' failed: {}", action, e.getMessage());
      return null;
    }
  }

  private JSONObject request(String action, JSONObject params, boolean forLease) throws LeaseServerException, ActivationException {
    JSONObject json = post(action, params);
    ServerResponse response = new ServerResponse(json);
    if (LeaseUpdater.LicensingClient.SUCCESS.equals(response.statusCode)) {
      activationError = null;
      return json;
    }
    int fault = faultCode(response.statusCode);
    String reason = response.statusMessage != null ? response.statusMessage : response.msg;
    LeaseManager.LOG.info("License Server refused '{}': {} {}", action, response.statusCode, reason);
    ActivationException refusal = forLease
        ? new LeaseRejectedException(fault, LicenseRequest.createMessage(response.statusCode, reason))
        : new LeaseRequestException(fault, LicenseRequest.createMessage(response.statusCode, reason));
    activationError = refusal;
    throw refusal;
  }

  private static int faultCode(String statusCode) {
    if (LeaseUpdater.LicensingClient.REBEL_CLIENT_PENDING.equals(statusCode)) return 12;
    if (LeaseUpdater.LicensingClient.REBEL_CLIENT_CONFIRMED.equals(statusCode)) return 13;
    if (LeaseUpdater.LicensingClient.REBEL_CLIENT_TIMED_OUT.equals(statusCode)) return 14;
    if (LeaseUpdater.LicensingClient.CONFIRMATION_EMAIL_FAILED.equals(statusCode)) return 15;
    if (LeaseUpdater.LicensingClient.REBEL_CLIENT_ACTIVATED.equals(statusCode)) return 16;
    if (LeaseUpdater.LicensingClient.REBEL_USER_BLOCKED.equals(statusCode)) return 23;
    if (LeaseUpdater.LicensingClient.OFFLINE_LEASES_FORBIDDEN.equals(statusCode)) return 25;
    return FAULT_LICENSE_SERVER;
  }

  private JSONObject post(String action, JSONObject params) throws LeaseServerException {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url + "/" + action).openConnection();
      c.setConnectTimeout(10000);
      c.setReadTimeout(30000);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      OutputStream out = c.getOutputStream();
      try {
        out.write(params.toJSONString().getBytes(StandardCharsets.UTF_8));
      } finally {
        out.close();
      }
      int code = c.getResponseCode();
      InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
      Object json = in == null ? null : JSONValue.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
      if (in != null) {
        in.close();
      }
      if (!(json instanceof JSONObject)) {
        throw new LeaseServerException("Unexpected answer (HTTP " + code + ") from " + url + ". License Server connection failed.");
      }
      return (JSONObject) json;
    } catch (IOException e) {
      throw new LeaseServerException(e + ". License Server connection failed.");
    }
  }
}
