package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.javarebel.Licensing;

import stubs.licenseserver.LicenseServerStandIn;
import stubs.registration.TrialRegistrationStandIn;

/**
 * The licensing as the plug-in reaches it, with the metadata dir (rebel.base) in a temp dir.
 * The licence check runs first, while no licence and no License Server is set.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JRebelLicensingTest {
  @ClassRule
  public static final TemporaryFolder tmp = new TemporaryFolder();
  private static LicenseServerStandIn server;
  /** A registration service that hands out the stand-in License Server's address as the trial's license token. */
  private static HttpsServer registrationService;
  private static volatile Map<String, String> registration;

  @BeforeClass
  public static void setUp() throws Exception {
    // Set before JRebelLicensing.getInstance() is first called, and shared by every test in the
    // class.
    System.setProperty("rebel.base", tmp.newFolder("jrebel").getAbsolutePath());
    // Port 0 lets the OS choose a free port. Tests build addresses from getUrl() and getPort().
    server = LicenseServerStandIn.start(0);
    // This key store from the stubs build supplies the server's TLS key here and the client's
    // trust store further down.
    File keyStore = new File("../stubs/target/registration-stand-in.p12");
    registrationService = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    registrationService.setHttpsConfigurator(new HttpsConfigurator(TrialRegistrationStandIn.sslContext(keyStore)));
    registrationService.createContext("/", exchange -> {
      Map<String, String> form = new HashMap<String, String>();
      // The body is a URL-encoded form. Each value is decoded, and names are kept as sent.
      for (String field : IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8).split("&")) {
        form.put(field.substring(0, field.indexOf('=')), URLDecoder.decode(field.substring(field.indexOf('=') + 1), "UTF-8"));
      }
      // volatile, because the form is written on the server's thread and read on the test thread.
      registration = form;
      byte[] body = ("{\"license\":\"" + server.getUrl() + "\"}").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    registrationService.start();
    // The client trusts the same key store that the registration service presents, so the HTTPS
    // call can complete.
    System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", TrialRegistrationStandIn.PASSWORD);
    // Points trial registration at this service, given as host:port.
    System.setProperty("rebel.staging.headless.licensing-vendor.example", "127.0.0.1:" + registrationService.getAddress().getPort());
  }

  @AfterClass
  public static void tearDown() {
    server.stop();
    registrationService.stop(0);
  }

  @Test
  public void a_withNoLicenseTheStatusTurnsFromLoadingToNotValidAndListenersHearIt() throws Exception {
    BlockingQueue<LicensingStatus> heard = new LinkedBlockingQueue<LicensingStatus>();
    // Registered before the first getInstance(), so the listener hears the first real status after
    // loading ends.
    Watcher.listenForRealLicenseStatusOnce(heard::add);
    LicensingStatus status = JRebelLicensing.getInstance().getLicensingStatus();
    assertFalse(status.isLoading());
    assertFalse(status.isValid());
    assertTrue(status.hasError());
    // The status reaches the listener on another thread, so this waits up to ten seconds for it.
    assertEquals(status, heard.poll(10, TimeUnit.SECONDS));
    assertEquals(status, Watcher.getLastLicensingStatus());
  }

  @Test
  public void licenseServerActivationIsRefusedWithTheServersReason() {
    LicensingStatus status = JRebelLicensing.getInstance().activateLicenseToken(server.getUrl(), "dev@example.com");
    assertFalse(status.isValid());
    // A refusal by the server carries fault code 5, the same as the input refused below before any
    // request.
    assertEquals(5, status.error.getFaultCode());
    assertTrue(status.errorMessage.getText(), status.errorMessage.getText().startsWith(LicenseServerStandIn.REASON));
  }

  @Test
  public void badEmailOrAddressIsRefusedBeforeAnyRequest() {
    LicensingStatus noAt = JRebelLicensing.getInstance().activateLicenseToken(server.getUrl(), "dev.example.com");
    assertEquals(5, noAt.error.getFaultCode());
    assertEquals("Invalid e-mail address.", noAt.errorMessage.getText());

    // The address has the right host and port but not the form of a License Server address, so the
    // form alone decides.
    String noUuid = "http://127.0.0.1:" + server.getPort() + "/team";
    LicensingStatus badAddress = JRebelLicensing.getInstance().activateLicenseToken(noUuid, "dev@example.com");
    assertEquals(5, badAddress.error.getFaultCode());
    assertTrue(badAddress.errorMessage.getText().startsWith("Invalid License Server address"));
  }

  @Test
  public void trialRegistrationSendsTheFormAndActivatesTheTokenItGetsWithTheFormsEmail() {
    LicensingStatus status = JRebelLicensing.getInstance().registerTrial(
        new TrialRegistrationFormData("Ada", "Lovelace", "ada@example.com", "+44 20 7946 0000", "Analytical Engines"));
    assertEquals("ada@example.com", registration.get("email"));
    assertEquals("Analytical Engines", registration.get("organization"));
    assertTrue(status.errorMessage.getText(), status.errorMessage.getText().startsWith(LicenseServerStandIn.REASON));
  }

  @Test
  public void licenseFileThatDoesNotVerifyIsNotValid() throws Exception {
    File file = tmp.newFile("jrebel.lic");
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
    // The file reads back as a UserLicense, so the refusal comes from verification rather than
    // from reading.
    out.writeObject(new UserLicense(Collections.singletonMap("name", "Someone"), new byte[128]));
    out.close();
    LicensingStatus status = JRebelLicensing.getInstance().activateLicenseFile(file);
    assertFalse(status.isValid());
    assertEquals("Not a valid license", status.errorMessage.getText());
  }

  @Test
  public void goingOfflineIsRefused() {
    JRebelLicensing.getInstance().activateLicenseToken(server.getUrl(), "dev@example.com");
    try {
      JRebelLicensing.getInstance().goOffline(7);
      fail("went offline");
    } catch (Licensing.ActivationException e) {
      assertTrue(e.getErrorText(), e.getErrorText().startsWith(LicenseServerStandIn.REASON));
    }
  }
}
