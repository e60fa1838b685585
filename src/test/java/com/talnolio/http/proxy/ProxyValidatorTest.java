package com.talnolio.http.proxy;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.http.ProxyProvider;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.zeroturnaround.bundled.org.apache.http.HttpHost;

import static org.junit.Assert.*;

/** Proxy settings are checked by a request through the proxy: one that asks for credentials fails without them. */
public class ProxyValidatorTest {

  private final List<String> proxied = new ArrayList<String>();
  private HttpServer proxy;

  @After
  public void stop() {
    if (proxy != null) {
      proxy.stop(0);
    }
  }

  @Test
  public void requestGoesThroughTheProxyWithItsCredentials() throws Exception {
    // Port 0 lets the system pick a free port.
    proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    proxy.createContext("/", exchange -> {
      String auth = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
      proxied.add(exchange.getRequestURI() + " " + auth);
      // Only Basic credentials for user:pw pass. Anything else, a missing header too, gets 407
      // with a challenge.
      if (!("Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes())).equals(auth)) {
        exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
        // A length of -1 sends no body.
        exchange.sendResponseHeaders(407, -1);
      } else {
        exchange.sendResponseHeaders(200, -1);
      }
      exchange.close();
    });
    proxy.start();
    // An .invalid host never resolves, so success can only come through the local proxy.
    ProxyValidator validator = new ProxyValidator(URI.create("http://example.invalid/ping"), 5000);

    assertFalse(validator.validateSettings(provider(null)));
    assertTrue(validator.validateSettings(provider(new PasswordAuthentication("user", "pw".toCharArray()))));
    // The first request carried no credentials and the absolute URI, showing it went through the
    // proxy.
    assertEquals("http://example.invalid/ping null", proxied.get(0));
  }

  private ProxyProvider provider(PasswordAuthentication auth) {
    HttpHost host = new HttpHost("127.0.0.1", proxy.getAddress().getPort());
    return new ProxyProvider() {
      public HttpHost getProxyFor(URI destination) {
        return host;
      }

      public PasswordAuthentication getAuthenticationFor(HttpHost p) {
        // Credentials are given only for this proxy host.
        return host.equals(p) ? auth : null;
      }
    };
  }
}
