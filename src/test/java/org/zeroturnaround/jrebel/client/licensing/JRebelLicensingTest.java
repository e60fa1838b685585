package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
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
import org.zeroturnaround.javarebel.Licensing;

import stubs.licenseserver.LicenseServerStandIn;

/**
 * The licensing as the plug-in reaches it, with the metadata dir (rebel.base) in a temp dir.
 * The licence check runs first, while no licence and no License Server is set.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JRebelLicensingTest {
  @ClassRule
  public static final TemporaryFolder tmp = new TemporaryFolder();
  private static LicenseServerStandIn server;

  @BeforeClass
  public static void setUp() throws Exception {
    System.setProperty("rebel.base", tmp.newFolder("jrebel").getAbsolutePath());
    server = LicenseServerStandIn.start(0);
  }

  @AfterClass
  public static void tearDown() {
    server.stop();
  }

  @Test
  public void a_withNoLicenseTheStatusTurnsFromLoadingToNotValidAndListenersHearIt() throws Exception {
    BlockingQueue<LicensingStatus> heard = new LinkedBlockingQueue<LicensingStatus>();
    Watcher.listenForRealLicenseStatusOnce(heard::add);
    LicensingStatus status = JRebelLicensing.getInstance().getLicensingStatus();
    assertFalse(status.isLoading());
    assertFalse(status.isValid());
    assertTrue(status.hasError());
    assertEquals(status, heard.poll(10, TimeUnit.SECONDS));
    assertEquals(status, Watcher.getLastLicensingStatus());
  }

  @Test
  public void licenseServerActivationIsRefusedWithTheServersReason() {
    LicensingStatus status = JRebelLicensing.getInstance().activateLicenseToken(server.getUrl(), "dev@example.com");
    assertFalse(status.isValid());
    assertEquals(5, status.error.getFaultCode());
    assertTrue(status.errorMessage.getText(), status.errorMessage.getText().startsWith(LicenseServerStandIn.REASON));
  }

  @Test
  public void badEmailOrAddressIsRefusedBeforeAnyRequest() {
    LicensingStatus noAt = JRebelLicensing.getInstance().activateLicenseToken(server.getUrl(), "dev.example.com");
    assertEquals(5, noAt.error.getFaultCode());
    assertEquals("Invalid e-mail address.", noAt.errorMessage.getText());

    String noUuid = "http://127.0.0.1:" + server.getPort() + "/team";
    LicensingStatus badAddress = JRebelLicensing.getInstance().activateLicenseToken(noUuid, "dev@example.com");
    assertEquals(5, badAddress.error.getFaultCode());
    assertTrue(badAddress.errorMessage.getText().startsWith("Invalid License Server address"));
  }

  @Test
  public void licenseFileThatDoesNotVerifyIsNotValid() throws Exception {
    File file = tmp.newFile("jrebel.lic");
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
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
