/*
 * Stand-in for the remote JRebel server (the JRebel agent's remoting endpoint on an application
 * server), which can't be had here. It speaks the plug-in's remoting wire (see
 * com.talnolio.jrebel.remoting.net.RemotingClient) on 127.0.0.1 and does the real work:
 * transactions kept in memory, per-file and zip batch uploads, commit (files written under
 * <dir>/<deploymentId>/<restype>/<path>) and rollback, the file list for a full sync, optional
 * HTTP Basic auth and the server-password scheme (PKCS#12/SHA-256 keys, AES-256-CBC, HMAC-SHA256),
 * the connection check and the stats request.
 *
 * Run: java -cp stubs.jar:bcprov.jar stubs.remoteserver.RemoteJRebelServer <port> <dir> [password [user basicPassword]]
 */
package stubs.remoteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

public class RemoteJRebelServer {

  public static final String VERSION = "2024.1.0";

  private final File dir;
  private final String password;
  private final String basicUser;
  private final String basicPassword;
  private final String guid = UUID.randomUUID().toString();
  /** remote id (rebel-remote.xml) -> deployment */
  private final Map<String, Deployment> deployments = new ConcurrentHashMap<>();
  private final Map<String, Tx> transactions = new ConcurrentHashMap<>();
  private final Map<String, byte[][]> keysBySalt = new ConcurrentHashMap<>();
  private HttpServer server;
  private ExecutorService executor;

  public RemoteJRebelServer(File dir, String password, String basicUser, String basicPassword) {
    this.dir = dir;
    this.password = password;
    this.basicUser = basicUser;
    this.basicPassword = basicPassword;
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("usage: RemoteJRebelServer <port> <dir> [password [user basicPassword]]");
      System.exit(2);
    }
    RemoteJRebelServer s = new RemoteJRebelServer(new File(args[1]), args.length > 2 ? args[2] : null,
        args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null);
    System.out.println("Remote JRebel server stand-in on http://127.0.0.1:" + s.start(Integer.parseInt(args[0])) + "/");
  }

  /** Starts listening on 127.0.0.1; port 0 picks a free one. Returns the port. */
  public int start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  /** The folder the committed files of the module with this remote id go to, or null before its first sync. */
  public File deploymentDir(String remoteId) {
    Deployment d = deployments.get(remoteId);
    return d == null ? null : new File(dir, d.id);
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      byte[] body = readAll(ex.getRequestBody());
      if (basicUser != null && !basicAuthorized(ex.getRequestHeaders().getFirst("Authorization"))) {
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"JRebel\"");
        ex.sendResponseHeaders(401, -1);
        return;
      }
      Map<String, String> headers = new TreeMap<>();
      for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet()) {
        String name = h.getKey().toLowerCase();
        if (name.startsWith("x-rebel-")) {
          headers.put(name, h.getValue().get(0));
        }
      }
      Reply reply = new Reply();
      byte[][] keys = null;
      String salt = headers.get("x-rebel-salt");
      if (salt != null && password == null) {
        reply.error("ERR_ENCRYPTION_NOT_ENABLED", "No password is set on the remote server");
      } else if (password != null && salt == null) {
        reply.error("ERR_AUTH_FAILED", "The remote server requires a password");
      } else if (password != null) {
        keys = keysBySalt.computeIfAbsent(salt, this::deriveKeys);
        if (!MessageDigest.isEqual(sign(keys[0], headers, body), hex(headers.get("x-rebel-signature")))) {
          reply.error("ERR_AUTH_FAILED", "Wrong remote server password");
          keys = null; // can't answer in a form the client could read
        } else {
          body = aes(Cipher.DECRYPT_MODE, keys[1], body);
        }
      }
      if (reply.headers.isEmpty()) {
        serve(headers, body, reply);
      }
      reply.headers.put("x-rebel-server-version", VERSION);
      byte[] out = reply.body;
      if (keys != null) {
        out = aes(Cipher.ENCRYPT_MODE, keys[1], out);
        reply.headers.put("x-rebel-signature", toHex(sign(keys[0], reply.headers, out)));
      }
      for (Map.Entry<String, String> h : reply.headers.entrySet()) {
        ex.getResponseHeaders().set(h.getKey(), h.getValue());
      }
      ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
      if (out.length > 0) {
        try (OutputStream os = ex.getResponseBody()) {
          os.write(out);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      ex.sendResponseHeaders(500, -1);
    } finally {
      ex.close();
    }
  }

  private void serve(Map<String, String> h, byte[] body, Reply reply) throws IOException {
    String command = String.valueOf(h.get("x-rebel-command"));
    if (command.equals("info")) {
      reply.ok();
      return;
    }
    if (command.equals("stats")) {
      reply.ok();
      reply.body = stats().getBytes(StandardCharsets.UTF_8);
      return;
    }
    if (command.equals("begin")) {
      begin(h, reply);
      return;
    }
    Tx tx = h.get("x-rebel-transaction-id") == null ? null : transactions.get(h.get("x-rebel-transaction-id"));
    if (tx == null) {
      reply.error("ERR_UNKNOWN_TRANSACTION", "No open transaction " + h.get("x-rebel-transaction-id"));
      return;
    }
    switch (command) {
      case "upload":
        tx.put(h.get("x-rebel-restype"), h.get("x-rebel-path"), h.get("x-rebel-optype"), h.get("x-rebel-hash"), body);
        reply.ok();
        break;
      case "batch":
        batch(tx, body);
        reply.ok();
        break;
      case "commit":
        transactions.remove(tx.id);
        tx.commit();
        reply.ok();
        break;
      case "rollback":
        transactions.remove(tx.id);
        reply.ok();
        break;
      default:
        reply.error("ERROR", "Unknown command " + command);
    }
  }

  private void begin(Map<String, String> h, Reply reply) {
    String remoteId = h.get("x-rebel-id");
    if (remoteId == null || remoteId.isEmpty()) {
      reply.error("ERR_UNKNOWN_REBEL_ID", "No module id given");
      return;
    }
    Deployment d = deployments.computeIfAbsent(remoteId, id -> new Deployment(UUID.randomUUID().toString()));
    Tx tx = new Tx(UUID.randomUUID().toString(), d);
    transactions.put(tx.id, tx);
    reply.headers.put("x-rebel-transaction-id", tx.id);
    reply.headers.put("x-rebel-features", "batch");
    if (d.id.equals(h.get("x-rebel-deployment-id"))) {
      reply.ok();
    } else {
      // the client has not synced this deployment yet: send the files the server holds
      reply.headers.put("x-rebel-response", "SYNC_NEEDED");
      reply.headers.put("x-rebel-deployment-id", d.id);
      StringBuilder list = new StringBuilder();
      for (Map.Entry<String, String> e : d.hashes.entrySet()) {
        list.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
      }
      reply.body = list.toString().getBytes(StandardCharsets.UTF_8);
    }
  }

  /** A zip: entry name = remote path, comment = URL-encoded restype/optype/hash, data = the file. */
  private void batch(Tx tx, byte[] body) throws IOException {
    File tmp = File.createTempFile("rebel-batch", ".zip");
    try {
      Files.write(tmp.toPath(), body);
      try (ZipFile zip = new ZipFile(tmp)) {
        for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
          ZipEntry entry = en.nextElement();
          Map<String, String> meta = new LinkedHashMap<>();
          for (String kv : String.valueOf(entry.getComment()).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
              meta.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
          }
          try (InputStream in = zip.getInputStream(entry)) {
            tx.put(meta.get("x-rebel-restype"), entry.getName(), meta.get("x-rebel-optype"), meta.get("x-rebel-hash"), readAll(in));
          }
        }
      }
    } finally {
      tmp.delete();
    }
  }

  private String stats() {
    String version = System.getProperty("java.version");
    String vendor = System.getProperty("java.vendor");
    String generation = version.startsWith("1.") ? version.substring(2, 3) : version.split("[.+-]")[0];
    String bitness = System.getProperty("sun.arch.data.model", "64");
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("app-server", "remote-jrebel-server-stand-in");
    m.put("app-server-version", VERSION);
    m.put("jrebel-core", "stand-in");
    m.put("jrebel-version", VERSION);
    m.put("jvm.bitness", bitness);
    m.put("jvm.generation", generation);
    m.put("jvm.vendor", vendor);
    m.put("jvm.version", version);
    m.put("os.name", System.getProperty("os.name"));
    m.put("os.arch", System.getProperty("os.arch"));
    m.put("os-name", System.getProperty("os.name"));
    m.put("jvm-vendor", vendor);
    m.put("jvm-generation", generation);
    m.put("jvm-version", version);
    m.put("guid", guid);
    m.put("remote.docker", new File("/.dockerenv").exists());
    m.put("remote.vagrant", new File("/vagrant").isDirectory());
    m.put("paas.cloud-foundry", System.getenv("VCAP_APPLICATION") != null);
    m.put("paas.hana-cloud", System.getenv("HC_HOST") != null);
    m.put("paas.openshift", System.getenv("OPENSHIFT_BUILD_NAME") != null);
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String, Object> e : m.entrySet()) {
      sb.append(sb.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":");
      Object v = e.getValue();
      sb.append(v instanceof Boolean ? v.toString() : "\"" + String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
    }
    return sb.append('}').toString();
  }

  private boolean basicAuthorized(String authorization) {
    String expected = basicUser + ":" + basicPassword;
    return authorization != null && authorization.startsWith("Basic ")
        && expected.equals(new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8));
  }

  /**
   * The plug-in's PasswordBasedSecurityHelper derivation: [HMAC-SHA256 key, AES-256 key]. The MAC key is
   * 512 bits there (SHA-256's block length in bits), the salt 64 random bytes.
   */
  private byte[][] deriveKeys(String saltHex) {
    PKCS12ParametersGenerator kdf = new PKCS12ParametersGenerator(new SHA256Digest());
    kdf.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), hex(saltHex), 50000);
    byte[] mac = ((KeyParameter) kdf.generateDerivedMacParameters(512)).getKey();
    byte[] aes = ((KeyParameter) kdf.generateDerivedParameters(256)).getKey();
    return new byte[][]{mac, aes};
  }

  /** HMAC-SHA256 over "name:value\n" of each x-rebel-* header (sorted, but the signature) and then the body. */
  private static byte[] sign(byte[] key, Map<String, String> headers, byte[] body) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      for (Map.Entry<String, String> h : new TreeMap<>(headers).entrySet()) {
        if (!h.getKey().equals("x-rebel-signature")) {
          mac.update((h.getKey() + ":" + h.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
        }
      }
      mac.update(body);
      return mac.doFinal();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** AES-256-CBC/PKCS7; the 16-byte IV goes first in the payload. */
  private static byte[] aes(int mode, byte[] key, byte[] data) {
    try {
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      byte[] iv = new byte[16];
      if (mode == Cipher.ENCRYPT_MODE) {
        new SecureRandom().nextBytes(iv);
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] enc = c.doFinal(data);
        byte[] out = new byte[16 + enc.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(enc, 0, out, 16, enc.length);
        return out;
      }
      System.arraycopy(data, 0, iv, 0, 16);
      c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      return c.doFinal(data, 16, data.length - 16);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] hex(String s) {
    if (s == null || s.length() % 2 != 0) {
      return new byte[0];
    }
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  private static String toHex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) {
      sb.append(String.format("%02x", x));
    }
    return sb.toString();
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) != -1; ) {
      bos.write(buf, 0, n);
    }
    return bos.toByteArray();
  }

  private static class Reply {
    final Map<String, String> headers = new TreeMap<>();
    byte[] body = new byte[0];

    void ok() {
      headers.put("x-rebel-response", "OK");
    }

    void error(String code, String message) {
      headers.put("x-rebel-response", code);
      headers.put("x-rebel-message", message);
    }
  }

  private static class Deployment {
    final String id;
    /** "restype\tpath" -> hash of the committed file */
    final Map<String, String> hashes = new TreeMap<>();

    Deployment(String id) {
      this.id = id;
    }
  }

  private class Tx {
    final String id;
    final Deployment deployment;
    /** "restype\tpath" -> [hash, data]; data null for a delete */
    final Map<String, Object[]> pending = new ConcurrentHashMap<>();

    Tx(String id, Deployment deployment) {
      this.id = id;
      this.deployment = deployment;
    }

    void put(String resType, String path, String opType, String hash, byte[] data) {
      if (resType == null || path == null || opType == null) {
        throw new IllegalArgumentException("upload without restype, path or optype");
      }
      pending.put(resType + "\t" + path, "delete".equals(opType) ? new Object[]{null, null} : new Object[]{hash, data});
    }

    void commit() throws IOException {
      Path root = new File(dir, deployment.id).toPath().toAbsolutePath().normalize();
      synchronized (deployment) {
        for (Map.Entry<String, Object[]> e : pending.entrySet()) {
          String[] key = e.getKey().split("\t", 2);
          Path target = root.resolve(key[0]).resolve(key[1]).normalize();
          if (!target.startsWith(root)) {
            throw new IOException("path outside the deployment: " + key[1]);
          }
          byte[] data = (byte[]) e.getValue()[1];
          if (data == null) {
            Files.deleteIfExists(target);
            deployment.hashes.remove(e.getKey());
          } else {
            Files.createDirectories(target.getParent());
            Files.write(target, data);
            deployment.hashes.put(e.getKey(), (String) e.getValue()[0]);
          }
        }
      }
    }
  }
}
