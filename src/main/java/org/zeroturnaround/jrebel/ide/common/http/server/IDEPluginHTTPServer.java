/*
 * Runs an embedded Jetty server with a small daemon thread pool so that requests reach the given
 * handler over plain HTTP. The constructor builds the server and installs the handler. start()
 * then picks and opens a single connector, records its port for getNotificationUrl(), and starts
 * Jetty. The address comes from the rebel.notification.url property when it is set. Otherwise the
 * loopback host on port 17434 is tried first, then a port chosen by the OS. stop() shuts the
 * server down and only logs failures.
 */
package org.zeroturnaround.jrebel.ide.common.http.server;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Connector;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Handler;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.HttpConfiguration;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.HttpConnectionFactory;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Server;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.ServerConnector;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.handler.DefaultHandler;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.util.thread.QueuedThreadPool;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.util.thread.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IDEPluginHTTPServer {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IDEPluginHTTPServer.class);
  /**
   * Preferred port on the loopback host; if it cannot be bound, getBoundConnector retries with
   * port 0 so the OS assigns a free one.
   */
  private static final int DEFAULT_NOTIFICATION_PORT = 17434;
  /**
   * Upper bound for the pool serving requests; its threads are daemons, so they do not keep the
   * JVM alive.
   */
  private static final int MAX_THREADS = 6;
  private final Server server;

  /**
   * Stays zero until start() reads the bound port back; getNotificationUrl() treats zero as not
   * started.
   */
  private int port = 0;

  public IDEPluginHTTPServer(String serverId, Handler handler) {
    // A null ID is rejected up front because the ID is also used to build the thread pool name.
    if (serverId == null) {
      throw new IllegalStateException("Server ID should not be null");
    }
    server = createServer(serverId);
    server.setHandler(handler);
  }

  @NotNull
  private static Server createServer(String serverId) {
    ThreadPool threadPool = createThreadPool(serverId);
    return new Server(threadPool);
  }

  @NotNull
  private static ThreadPool createThreadPool(String serverId) {
    QueuedThreadPool threadPool = new QueuedThreadPool(MAX_THREADS);
    threadPool.setName(getPoolName(serverId));
    threadPool.setDaemon(true);
    return threadPool;
  }

  private static String getPoolName(String serverId) {
    return "rebel-notificationServer-" + sanitizeServerId(serverId);
    // remove problematic percent sign, we don't need String.format capabilities
  }

  /**
   * Strips every percent sign, so an ID such as "a%sb" gives the pool name
   * "rebel-notificationServer-asb".
   */
  private static String sanitizeServerId(String id) {
    return id.replace("%", "");
  }

  public void start() throws Exception {
    log.debug("HttpServer start");

    // Binding happens here rather than in the constructor, so bind failures surface from start();
    // the chosen connector becomes the server's only one.
    Connector boundConnector = getBoundConnector(server);
    server.setConnectors(new Connector[]{boundConnector});

    // Read after the connector is open, so when port 0 was requested the recorded port comes from
    // the server URI rather than being the requested 0.
    port = boundConnector.getServer().getURI().getPort();
    log.debug("Start HttpServer on port {} on host {}", port, boundConnector.getServer().getURI().getHost());

    // Jetty's DefaultHandler is installed only when no handler is set, for example when the
    // constructor was given null.
    if (server.getHandlers().length == 0) {
      server.setHandler(new DefaultHandler());
    }

    server.start();
  }

  public void stop() {
    log.debug("HttpServer stop on port {}", port);
    try {
      // Stop failures are logged rather than thrown, so callers on shutdown paths need not handle
      // exceptions.
      server.stop();
    } catch (Exception e) {
      log.error("Failed to stop HttpServer", e);
    }
  }

  @Nullable
  public String getNotificationUrl() {
    return port > 0 ? "http://localhost:" + Integer.toString(port) : null;
  }

  @NotNull
  private static Connector getBoundConnector(Server server) {
    // A configured address is used strictly: a bind failure on it is not retried on the default
    // ports but becomes IllegalArgumentException.
    InetSocketAddress configuredSocketAddress = getUserConfiguredSocketAddress();
    if (configuredSocketAddress != null) {
      try {
        return openConnector(server, configuredSocketAddress);
      } catch (IOException e) {
        throw new IllegalArgumentException("Failed to bind HTTP server to user provided socket address for " +
                configuredSocketAddress.getHostName() + ":" + configuredSocketAddress.getPort(), e);
      }
    }

    try {
      // The fixed default port is tried first, then port 0; IllegalStateException is thrown only
      // when both fail.
      return openConnector(server, new InetSocketAddress(getLoopbackInterface(), DEFAULT_NOTIFICATION_PORT));
    } catch (IOException defaultPortFailure) {
      log.warn("Failed to open notification server on default port", defaultPortFailure);
      try {
        InetSocketAddress addressWithDynamicPort = new InetSocketAddress(getLoopbackInterface(), 0);
        return openConnector(server, addressWithDynamicPort);
      } catch (IOException e) {
        throw new IllegalStateException("Could not bind HTTP server to any port", e);
      }
    }
  }

  @NotNull
  private static Connector openConnector(Server server, InetSocketAddress configuredSocketAddress) throws IOException {
    HttpConfiguration configuration = new HttpConfiguration();
    configuration.setSecurePort(configuredSocketAddress.getPort());
    configuration.setSecureScheme("http");

    ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(configuration));
    connector.setHost(configuredSocketAddress.getHostName());
    connector.setPort(configuredSocketAddress.getPort());

    try {
      // open() binds the socket now, so a port already in use fails here with IOException instead
      // of later in server.start().
      connector.open();
      return connector;
    } catch (IOException e) {
      // The connector that failed to bind is closed before the original IOException is rethrown,
      // so the caller can try another address; a failure while closing is only logged.
      try {
        log.info("Failed to bind connector {}", connector);
        connector.close();
      } catch (Exception closingFailure) {
        log.warn("Failed to clean up connector we could not open", closingFailure);
      }
      throw e;
    }
  }

  @Nullable
  private static InetSocketAddress getUserConfiguredSocketAddress() {
    String notificationUrl = RebelConf.getProperty("rebel.notification.url");
    if (notificationUrl == null)
      return null;

    try {
      URI uri = new URI(notificationUrl);

      // A URL with no scheme is accepted; any scheme other than exactly "http" is rejected.
      if (uri.getScheme() != null && !uri.getScheme().equals("http"))
        throw new IllegalArgumentException("Notification server supports only http protocol");

      return new InetSocketAddress(uri.getHost(), uri.getPort());
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Was not able to parse rebel.notification.url", e);
    }
  }

  @NotNull
  private static InetAddress getLoopbackInterface() {
    try {
      // getByName(null) returns the loopback address, so the default connector listens only
      // locally.
      return InetAddress.getByName(null);
    } catch (UnknownHostException e) {
      // @TODO What about IPV6?
      throw new IllegalStateException(e);
    }
  }
}
