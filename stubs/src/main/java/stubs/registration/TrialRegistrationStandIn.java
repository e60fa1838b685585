/*
 * Stand-in for the license vendor's online trial registration service (the plug-in's
 * HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION), which can't be had here. It listens for HTTPS on 127.0.0.1 with
 * the self-signed certificate for 127.0.0.1 that the build writes (target/registration-stand-in.p12), reads each
 * request and refuses it with a reason. It registers no trial and hands out no license.
 */
package stubs.registration;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TrialRegistrationStandIn {
  public static final String REASON = "This trial registration service is a stand-in: it registers no trials.";
  /** The password of the key store, which the plug-in's JVM is given as its trust store. */
  public static final String PASSWORD = "stand-in";

  private final HttpsServer server;

  private TrialRegistrationStandIn(HttpsServer server) {
    this.server = server;
  }

  /** Starts the server on 127.0.0.1 with the key in the given key store; port 0 picks a free one. */
  public static TrialRegistrationStandIn start(int port, File keyStore) throws Exception {
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
    server.createContext("/", exchange -> {
      InputStream in = exchange.getRequestBody();
      while (in.read() != -1) {
        // the registration is read and refused whatever it holds
      }
      byte[] body = ("{\"content\":\"" + REASON + "\"}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
      exchange.sendResponseHeaders(403, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
    });
    server.start();
    return new TrialRegistrationStandIn(server);
  }

  /** A server's TLS context holding the key of the given key store. */
  public static SSLContext sslContext(File keyStore) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStore)) {
      keys.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, PASSWORD.toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    return context;
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    File keyStore = new File(args.length > 1 ? args[1] : "stubs/target/registration-stand-in.p12");
    TrialRegistrationStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, keyStore);
    System.out.println("Trial registration stand-in refusing every registration at https://127.0.0.1:" + standIn.getPort()
        + "; give the plug-in's JVM -Drebel.staging.headless.licensing-vendor.example=127.0.0.1:" + standIn.getPort()
        + " -Djavax.net.ssl.trustStore=" + keyStore.getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
  }
}
