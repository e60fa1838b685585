package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * A request for a seat: the activation e-mail and this client's GUID. When the GUID changed (a new activation
 * e-mail), the previous client (GUID and e-mail) is named so the server can check and update it.
 */
final class LicenseRequest {
  final String email;
  final String guid;
  final String clientId;
  final String clientToken;
  final String clientInfo;

  LicenseRequest(String email, String guid, String previousEmail, String previousGuid) {
    this.email = email;
    this.guid = guid;
    boolean newClient = previousGuid != null && !previousGuid.equals(guid);
    this.clientId = newClient ? previousGuid : null;
    this.clientToken = newClient ? previousEmail : null;
    this.clientInfo = newClient ? guid : null;
  }

  boolean hasClientInfo() {
    return clientInfo != null;
  }

  /** The message for a License Server status code: the server's own text if it gave one. */
  static LicensingMessage createMessage(String code, String text) {
    if (StringUtils.isNotBlank(text)) {
      return new LicensingMessage(text);
    }
    if (LeaseUpdater.LicensingClient.INVALID_EMAIL.equals(code)) {
      return new LicensingMessage("Invalid e-mail address.");
    }
    if (LeaseUpdater.LicensingClient.INVALID_CREDENTIALS.equals(code)) {
      return new LicensingMessage("Invalid License Server address: it must end with the team URL's token.");
    }
    return new LicensingMessage("License Server refused the request: " + code);
  }
}
