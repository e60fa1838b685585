package org.zeroturnaround.javarebel.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackend;
import org.zeroturnaround.javarebel.reporting.interceptors.ActivatedFilter;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptorChain;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageSendingTerminalInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.PIIConsentFilter;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsRepositoryImpl;

/** The IDE's stats message, built as IdeMetrics builds its metrics, reaching a metrics service on 127.0.0.1. */
public class MetricsReportingTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;
  private final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
  private Preferences prefs;
  private RepositoryMetricsStatistics stats;
  private Metrics metrics;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the OS choose a free loopback port. It is read back from getAddress() when the
    // backend URL is set.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/v1/batch", exchange -> {
      try (InputStream in = exchange.getRequestBody()) {
        received.add((JSONObject) JSONValue.parse(new String(readAll(in), StandardCharsets.UTF_8)));
      }
      // A length of -1 means no response body. Closing the exchange lets the client's post
      // complete.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    // This is a JVM-wide property. It is set before the metrics are built and cleared in tearDown,
    // so later tests do not post to a stopped server.
    System.setProperty(SegmentIOBackend.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());

    File dir = tmp.getRoot();
    prefs = PreferencesFactory.getInstance(dir);
    stats = new RepositoryMetricsStatistics(dir, new StatisticsRepositoryImpl(new File(dir, "stats.bin")));
    Licensing.SDKLicenseInfo license = new SDKLicenseInfoImpl.Builder().valid(true)
        .licenseType(LicenseType.EVALUATION).guid("guid-1").build();
    // The executor and the minimum stats interval are zero, and the tests read received straight
    // after sendStatsMessage without waiting.
    metrics = MetricsBuilder.getInstance(prefs, new MetricsExecutor(0, 0, 0),
            new UserMetadata("user", "jdev", "JDEVELOPER", "12.2", "1.0"), new JRebelMetadata("GRIFFIN", "2020.1", null, null),
            () -> license, stats)
        .addInterceptor(new ActivatedFilter())
        .addInterceptor(new PIIConsentFilter(prefs))
        .setMinStatsInterval(0)
        .build();
  }

  @After
  public void tearDown() {
    metrics.shutdown();
    server.stop(0);
    System.clearProperty(SegmentIOBackend.URL_PROPERTY);
  }

  private static byte[] readAll(InputStream in) throws java.io.IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    // read returns -1 at end of stream, which ends the loop.
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  /**
   * Sets the flag in afterSending, so a test can tell the message got past the sending step.
   */
  private AroundInterceptor sentFlag(AtomicBoolean sent) {
    return new AroundInterceptor() {
      @Override
      protected void afterSending(ReportMessage message) {
        sent.set(true);
      }
    };
  }

  @Test
  public void withConsentTheStatsMessageCarriesTodaysReloadsAndTheIdesProperties() {
    prefs.putBoolean("reporting.consent", true);
    // Two reloads today, one with a framework and one without, give reload.count 2 below.
    stats.writeReload(new String[] {"spring"});
    stats.writeReload(new String[0]);
    AtomicBoolean sent = new AtomicBoolean();

    // The extra map's entries join the track properties. The Integer 3 comes back as 3L because
    // json-simple parses whole numbers as Long.
    metrics.sendStatsMessage(true, Collections.singletonMap("remote.sync-count", 3), sentFlag(sent));

    assertEquals(1, received.size());
    // The batch holds the identify message first, then the stats track event.
    JSONArray batch = (JSONArray) received.get(0).get("batch");
    JSONObject identify = (JSONObject) batch.get(0);
    JSONObject track = (JSONObject) batch.get(1);
    assertEquals("identify", identify.get("type"));
    assertEquals("user", ((Map<?, ?>) identify.get("traits")).get("$username"));
    assertEquals("stats", track.get("event"));
    // The track's userId is the licence guid, while identify carries the user name.
    assertEquals("guid-1", track.get("userId"));
    Map<?, ?> props = (Map<?, ?>) track.get("properties");
    assertEquals(2L, props.get("reload.count"));
    assertEquals(3L, props.get("remote.sync-count"));
    assertEquals("ide", props.get("stats.sent-by"));
    assertTrue(sent.get());
  }

  @Test
  public void withoutConsentTheStatsMessageGoesButPersonalMessagesAreKeptBack() throws Exception {
    AtomicBoolean sent = new AtomicBoolean();
    // Consent has not been set yet, and the stats message still goes out.
    metrics.sendStatsMessage(true, Collections.<String, Object>emptyMap(), sentFlag(sent));
    assertEquals(1, received.size());
    assertTrue(sent.get());

    prefs.putBoolean("reporting.consent", false);
    List<MessageInterceptor> chain = new ArrayList<MessageInterceptor>();
    chain.add(new PIIConsentFilter(prefs));
    chain.add(new MessageSendingTerminalInterceptor(new SegmentIOBackend(stats, prefs)));
    // With consent false, the Nps message stops at the consent filter, so received stays at the
    // one stats message.
    new MessageInterceptorChain(chain).send(new ReportMessage(MessageType.Nps, null));
    assertEquals(1, received.size());
  }
}
