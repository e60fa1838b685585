package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.crypto.ExtendedHMac;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.http.Header;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;

/**
 * Speaks the remoting protocol with a remote JRebel server. Every call is a POST to the server URL naming
 * its command in {@code x-rebel-command}; the server answers with {@code x-rebel-response} (OK or an error
 * code), {@code x-rebel-message} and the command's headers and body.
 * <p>
 * With server authentication on, each request carries a fresh {@code x-rebel-salt}, its body is encrypted
 * with the key derived from the password and that salt, and {@code x-rebel-signature} is the HMAC-SHA256
 * of its x-rebel-* headers (sorted, "name:value\n") and the encrypted body. The server answers in kind.
 */
public class RemotingClient {

  private static final String SIGNATURE = "x-rebel-signature";

  private final RemoteServerConfiguration server;
  private final Transaction transaction;
  private final HttpClientHelper http;
  private final PasswordBasedSecurityHelper security;

  public RemotingClient(Transaction transaction) {
    this(transaction.getRemoteServer(), transaction);
  }

  public RemotingClient(RemoteServerConfiguration server) {
    this(server, null);
  }

  private RemotingClient(RemoteServerConfiguration server, @Nullable Transaction transaction) {
    this.server = server;
    this.transaction = transaction;
    this.http = new HttpClientHelper(server);
    this.security = server.isUseServerAuthentication()
        ? new PasswordBasedSecurityHelper(String.valueOf(server.getServerAuthenticationPassword())) : null;
  }

  public RemotingHttpResponse beginTransaction() {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("x-rebel-id", String.valueOf(transaction.getProject().getConf().getRemoteId()));
    String deploymentId = transaction.getDeploymentId();
    if (deploymentId != null) {
      headers.put("x-rebel-deployment-id", deploymentId);
    }
    return send("begin", headers, null);
  }

  public RemotingHttpResponse uploadFile(RebelAction action) throws IOException {
    Map<String, String> headers = transactionHeaders();
    action.addMetadataHeaders(headers);
    return send("upload", headers, action.read());
  }

  public RemotingHttpResponse uploadBatch(byte[] data) {
    return send("batch", transactionHeaders(), data);
  }

  public RemotingHttpResponse commitTransaction() {
    return send("commit", transactionHeaders(), null);
  }

  public RemotingHttpResponse rollbackTransaction() {
    return send("rollback", transactionHeaders(), null);
  }

  private Map<String, String> transactionHeaders() {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("x-rebel-transaction-id", transaction.getId());
    return headers;
  }

  /**
   * Sends a command and reads the server's answer.
   *
   * @throws RemotingException if the server can't be reached, answers with an HTTP error, or its answer
   *                           fails the password check
   */
  public RemotingHttpResponse send(String command, Map<String, String> headers, @Nullable byte[] body) {
    TreeMap<String, String> request = new TreeMap<String, String>(headers);
    request.put("x-rebel-command", command);
    byte[] payload = body == null ? new byte[0] : body;
    if (security != null) {
      request.put("x-rebel-salt", security.getSalt());
      payload = security.getCipher().encrypt(payload);
      request.put(SIGNATURE, IoUtil.toHex(sign(security, request, payload)));
    }

    HttpResponse response;
    byte[] responseBody;
    try {
      response = http.makePostRequest(request, payload);
      responseBody = response.getEntity() == null ? new byte[0] : HttpClientHelper.toByteArray(response.getEntity());
    } catch (RemotingException e) {
      throw e;
    } catch (IOException e) {
      throw new RemotingException(ErrorCode.IO_EXCEPTION, e);
    }
    int status = response.getStatusLine().getStatusCode();
    if (status != 200) {
      throw new RemotingException(ErrorCode.ERR_HTTP_STATUS, new IOException("HTTP " + status + " " + response.getStatusLine().getReasonPhrase()));
    }

    TreeMap<String, String> answer = new TreeMap<String, String>();
    for (Header header : response.getAllHeaders()) {
      String name = header.getName().toLowerCase();
      if (name.startsWith("x-rebel-")) {
        answer.put(name, header.getValue());
      }
    }
    if (security != null) {
      String signature = answer.get(SIGNATURE);
      if (signature != null) {
        if (!MessageDigest.isEqual(IoUtil.toHex(sign(security, answer, responseBody)).getBytes(StandardCharsets.US_ASCII),
                                   signature.getBytes(StandardCharsets.US_ASCII))) {
          throw new RemotingException(ErrorCode.CRYPTO_EXCEPTION);
        }
        responseBody = security.getCipher().decrypt(responseBody);
      } else if ("OK".equals(answer.get("x-rebel-response")) || "SYNC_NEEDED".equals(answer.get("x-rebel-response"))) {
        // only an error may come back unsigned: the server could not check the password
        throw new RemotingException(ErrorCode.CRYPTO_EXCEPTION);
      }
    }
    return new RemotingHttpResponse(answer, responseBody);
  }

  private static byte[] sign(PasswordBasedSecurityHelper security, TreeMap<String, String> headers, byte[] body) {
    ExtendedHMac mac = security.hmacSHA256();
    for (Map.Entry<String, String> header : headers.entrySet()) {
      if (!header.getKey().equals(SIGNATURE)) {
        mac.update((header.getKey() + ":" + header.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
      }
    }
    mac.update(body);
    return mac.doFinal();
  }

  public void close() {
    http.close();
  }

  /**
   * The server's answer: the x-rebel-* headers and the (decrypted) body.
   */
  public static class RemotingHttpResponse {
    private final Map<String, String> headers;
    private final byte[] body;

    RemotingHttpResponse(Map<String, String> headers, byte[] body) {
      this.headers = headers;
      this.body = body;
    }

    public String getRebelResponse() {
      return String.valueOf(headers.get("x-rebel-response"));
    }

    public @Nullable String getResponseMessage() {
      return headers.get("x-rebel-message");
    }

    public @Nullable String getServerVersion() {
      return headers.get("x-rebel-server-version");
    }

    public @Nullable String getHeader(String name) {
      return headers.get(name.toLowerCase());
    }

    public @Nullable String getTransactionId() {
      return headers.get("x-rebel-transaction-id");
    }

    public @Nullable String getDeploymentId() {
      return headers.get("x-rebel-deployment-id");
    }

    public byte[] getResponseBody() {
      return body;
    }
  }
}
