/*
 * Stand-in for the JRebel License Server, the license vendor's server program, which can't be had here.
 * It answers every request of the plug-in's LicenseServerClient (a JSON POST to <server address>/<action>)
 * with a refusal and its reason. It grants no seat, lease or license, and signs nothing.
 */
package stubs.licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class LicenseServerStandIn {
  public static final String STATUS = "SEATS_EXHAUSTED";
  public static final String REASON = "This License Server is a stand-in: it grants no seats.";

  private final HttpServer server;

  private LicenseServerStandIn(HttpServer server) {
    this.server = server;
  }

  /** Starts the server on 127.0.0.1; port 0 picks a free one. */
  public static LicenseServerStandIn start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        while (in.read() != -1) {
          // the request is read and refused whatever it asks
        }
        String reason = REASON + " Refused: " + exchange.getRequestURI().getPath();
        // Unlike the real License Server, which can grant seats, every path and request body gets
        // this same refusal.
        byte[] body = ("{\"statusCode\":\"" + STATUS + "\",\"statusMessage\":\"" + reason + "\",\"serverVersion\":\"stand-in\"}")
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
    return new LicenseServerStandIn(server);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** An address to activate with: the server and a team token (UUID) as last path segment. */
  public String getUrl() {
    return "http://127.0.0.1:" + getPort() + "/" + UUID.randomUUID();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    LicenseServerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("License Server stand-in refusing every request at " + standIn.getUrl());
  }
}
