package com.talnolio.javarebel;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * A seat lease granted by the License Server: its signed answer and the randomness the request carried.
 * A lease exists only if the license vendor's signature over the answer verifies, also when read back from storage.
 */
public final class Lease {
  private final JSONObject json;
  private final String randomness;
  private final ServerResponse.LicenseResponse response;

  private Lease(JSONObject json, String randomness, ServerResponse.LicenseResponse response) {
    this.json = json;
    this.randomness = randomness;
    this.response = response;
  }

  static Lease fromResponse(JSONObject json, String randomness) throws LeaseServerException {
    ServerResponse.LicenseResponse r = new ServerResponse.LicenseResponse(json);
    String signed = ServerResponseBuilder.joinPair(randomness, ServerResponseBuilder.buildSuccessResponse(
        r.msg, (Long) json.get("validFrom"), (Long) json.get("validUntil"), r.statusCode, r.company));
    if (r.signature == null
        || !LicenseSignatureVerifier.verifySignature(signed.getBytes(StandardCharsets.UTF_8), StringHelper.decodeBase64(r.signature))) {
      throw new LeaseServerException(LeaseUpdater.LicensingClient.SIGNATURE_ERROR + ": the License Server answer is not signed by the license vendor.");
    }
    return new Lease(json, randomness, r);
  }

  /** Reads a lease written by {@link #toStoredForm()}; null if it does not verify. */
  static Lease fromStoredForm(String stored) {
    int nl = stored.indexOf('\n');
    try {
      return fromResponse((JSONObject) JSONValue.parse(stored.substring(nl + 1)), stored.substring(0, nl));
    } catch (Exception e) {
      return null;
    }
  }

  String toStoredForm() {
    return randomness + "\n" + json.toJSONString();
  }

  ServerResponse.LicenseResponse getResponse() {
    return response;
  }

  Long getId() {
    return response.licenseId;
  }

  boolean isOffline() {
    return response.offline;
  }

  public Calendar getValidFrom() {
    return response.validFrom;
  }

  public Calendar getValidUntil() {
    return response.validUntil;
  }

  public boolean isValid() {
    Calendar now = Calendar.getInstance();
    return (response.validFrom == null || !now.before(response.validFrom)) && response.validUntil != null && now.before(response.validUntil);
  }

  /** An offline lease whose stored copy is gone. */
  public boolean isOfflineInfoLost() {
    return response.offline && OfflineStorage.getOfflineLease() == null;
  }

  /** Keeps this (offline) lease in the storage. */
  public void store() {
    OfflineStorage.setOfflineLease(this);
  }

  public static Lease loadStored() {
    return OfflineStorage.getOfflineLease();
  }

  @Override
  public String toString() {
    return "Lease[id=" + response.licenseId + ", offline=" + response.offline + ", validUntil="
        + (response.validUntil == null ? null : response.validUntil.getTime()) + "]";
  }
}
