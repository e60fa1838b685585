package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;
import com.talnolio.jrebel.remoting.event.BaseEventListener;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.transaction.RemoteStateManager;
import com.talnolio.jrebel.remoting.util.InfoRequestUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

import stubs.remoteserver.RemoteJRebelServer;

import static org.junit.Assert.*;

/**
 * Sync and Test Connection against the remote JRebel server stand-in, driven as SyncController drives the engine.
 */
public class RemoteSyncTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File project;
  private RemoteJRebelServer server;
  private int port;
  private final RemotingContext context = new RemotingContext();
  private final List<String> consoleErrors = Collections.synchronizedList(new ArrayList<String>());

  @Before
  public void setUp() throws IOException {
    project = tmp.newFolder("project");
    write("classes/com/example/A.class", "class A");
    write("classes/com/example/B.class", "class B");
    write("web/index.html", "<html/>");
    write("rebel.xml", "<application><classpath><dir name=\"" + path("classes") + "\"/></classpath>"
                       + "<web><link target=\"/app\"><dir name=\"" + path("web") + "\"/></link></web></application>");
    write("rebel-remote.xml", "<rebel-remote><id>app1</id></rebel-remote>");
    ConsoleLog.setConsole(new ErrorCollector());
  }

  @After
  public void tearDown() {
    ConsoleLog.setConsole(null);
    if (server != null) {
      server.stop();
    }
  }

  @Test
  public void syncUploadsClassAndWebFilesThenOnlyTheChangedOne() throws Exception {
    startServer(null);
    Module module = module(null);

    assertEquals(set("classpath:com/example/A.class", "classpath:com/example/B.class", "web:app/index.html"), sync(module));
    File deployment = server.deploymentDir("app1");
    assertEquals("class A", read(new File(deployment, "classpath/com/example/A.class")));
    assertEquals("<html/>", read(new File(deployment, "web/app/index.html")));

    write("classes/com/example/B.class", "class B changed");
    assertEquals(set("classpath:com/example/B.class"), sync(module));
    assertEquals("class B changed", read(new File(deployment, "classpath/com/example/B.class")));
  }

  @Test
  public void syncWithTheServerPasswordGoesEncrypted() throws Exception {
    startServer("secret");
    assertEquals(3, sync(module("secret")).size());
    assertTrue(new File(server.deploymentDir("app1"), "web/app/index.html").isFile());
  }

  @Test
  public void wrongPasswordOrUnreachableServerEndsInTheErrorShown() throws Exception {
    startServer("secret");
    assertNull(sync(module("wrong")));
    assertTrue(consoleErrors.toString(), consoleErrors.toString().contains(RemotingException.ErrorCode.ERR_AUTH_FAILED.getMessage()));

    consoleErrors.clear();
    server.stop();
    server = null;
    assertNull(sync(module("secret")));
    assertTrue(consoleErrors.toString(), consoleErrors.toString().contains(RemotingException.ErrorCode.IO_EXCEPTION.getMessage()));
  }

  @Test
  public void testConnectionAnswersForRunningAndStoppedServer() throws Exception {
    startServer(null);
    assertEquals("true: Connection successful. JRebel " + RemoteJRebelServer.VERSION + " on the server.", checkConnection());
    server.stop();
    server = null;
    assertTrue(checkConnection().startsWith("false: " + RemotingException.ErrorCode.IO_EXCEPTION.getMessage()));
  }

  @Test
  public void failedUploadRollsBackAndTheNextSyncSendsEverything() throws Exception {
    startServer(null);
    Module module = module(null);
    module.collectFilesForSync();
    Transaction transaction = new Transaction(module, context.getConfigurations().getModuleSpecificRemoteServer(module.getIdeModule()));
    List<String> outcome = new ArrayList<String>();
    transaction.addListener(new BaseEventListener() {
      @Override
      public void transactionUploadBegins(Transaction t) {
        new File(project, "web/index.html").delete(); // gone between listing and upload
      }

      @Override
      public void rolledBack(boolean success) {
        outcome.add("rolled back");
      }
    });
    transaction.synchronize();
    transaction.close();
    assertEquals(Collections.singletonList("rolled back"), outcome);
    assertFalse(new File(server.deploymentDir("app1"), "classpath").exists());

    write("web/index.html", "<html/>");
    assertEquals(3, sync(module).size());
  }

  @Test
  public void rebelXmlErrorsStopTheSync() throws Exception {
    write("rebel.xml", "<application><classpath><jar name=\"x.jar\"/></classpath></application>");
    assertConfigurationError("JRebel Remoting does not support 'jar' in rebel.xml");
    write("rebel.xml", "<application><classpath>");
    assertConfigurationError("Failed to parse rebel.xml");
    write("rebel.xml", "<project/>");
    assertConfigurationError("Invalid rebel.xml");
    write("rebel.xml", "<application/>");
    write("rebel-remote.xml", "<rebel-remote/>");
    assertConfigurationError("Error parsing rebel-remote.xml");
  }

  private void assertConfigurationError(String message) {
    try {
      configuration();
      fail("no error for " + message);
    } catch (ConfigurationError e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
  }

  private String checkConnection() throws InterruptedException {
    RemoteServerConfiguration conf = new RemoteServerConfiguration();
    conf.setUrl(URI.create("http://127.0.0.1:" + port + "/"));
    conf.setTimeout(5);
    AtomicReference<String> result = new AtomicReference<String>();
    CountDownLatch done = new CountDownLatch(1);
    InfoRequestUtil.checkConnection(conf, (m, s, f) -> {
      if (f) {
        result.set(s + ": " + m);
        done.countDown();
      }
    }, "test");
    assertTrue(done.await(10, TimeUnit.SECONDS));
    return result.get();
  }

  /** @return the remote paths committed by the sync, or null if nothing was committed */
  private TreeSet<String> sync(Module module) throws InterruptedException {
    AtomicReference<TreeSet<String>> committed = new AtomicReference<TreeSet<String>>();
    context.getSyncCompletion().addListener(info -> {
      TreeSet<String> paths = new TreeSet<String>();
      for (RebelAction action : info.getTransaction().getChanges()) {
        paths.add(action.rebelFile.getRemotePathKey().toString());
      }
      committed.set(paths);
    });
    CountDownLatch latch = new CountDownLatch(1);
    module.collectFilesForSync();
    context.getServers().scheduleSync(module, latch::countDown, new SyncOperationSettings().setManualSync(true).setSyncOnBuild(false));
    assertTrue(latch.await(30, TimeUnit.SECONDS));
    return committed.get();
  }

  private void startServer(String password) throws IOException {
    server = new RemoteJRebelServer(tmp.newFolder(), password, null, null);
    port = server.start(0);
  }

  private Module module(String password) {
    IdeModule ideModule = new TestIdeModule();
    RemoteServerConfiguration conf = new RemoteServerConfiguration();
    conf.setUrl(URI.create("http://127.0.0.1:" + port + "/"));
    conf.setUseServerAuthentication(password != null);
    conf.setServerAuthenticationPassword(password);
    context.getConfigurations().setServerSelection(ideModule, RemoteServerConfigurations.ServerSelection.MODULE);
    context.getConfigurations().setModuleSpecificRemoteServer(ideModule, conf);
    return new Module(context, ideModule, configuration());
  }

  private Configuration configuration() {
    return new ConfigurationBuilder(new RebelXmlSource(new File(project, "rebel.xml")),
                                    new RebelRemoteXmlSource(new File(project, "rebel-remote.xml")), project, project.getParentFile()).build();
  }

  private String path(String name) {
    return new File(project, name).getAbsolutePath();
  }

  private void write(String name, String content) throws IOException {
    File file = new File(project, name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static TreeSet<String> set(String... values) {
    TreeSet<String> set = new TreeSet<String>();
    Collections.addAll(set, values);
    return set;
  }

  /** A module as JDevRemoteModule makes one, with the state kept per module object. */
  static class Module extends BaseRemoteModule {
    private static final RemoteStateManager<Module> state = new RemoteStateManager<Module>();
    private final Configuration conf;

    Module(RemotingContext context, IdeModule ideModule, Configuration conf) {
      super(context, ideModule);
      this.conf = conf;
    }

    public Configuration getConf() {
      return conf;
    }

    public String getName() {
      return "project";
    }

    public String getDeploymentId(URI url) {
      return state.getDeploymentId(this, url);
    }

    public void setDeploymentId(String id, URI url) {
      state.setDeploymentId(this, url, id);
    }

    public FileNavigator getFileProvider(Dir dir) {
      return new FileSystemBasedNavigator(dir);
    }

    public Map<String, String> getHashCache(URI url) {
      return state.getHashCache(this, url);
    }

    public boolean getDeleteFilesOnSync() {
      return false;
    }

    public void setDeleteFilesOnSync(boolean b) {
      throw new UnsupportedOperationException();
    }
  }

  static class TestIdeModule extends IdeModule {
    private final IdeStorage storage = new IdeStorage();

    public IdeStorage storage() {
      return storage;
    }

    public String getName() {
      return "project";
    }

    public boolean isJRebelEnabled() {
      return true;
    }

    public boolean isRemoteServerSupportEnabled() {
      return true;
    }

    public void disableRemoteServerSupport() {
    }
  }

  private class ErrorCollector implements ConsoleLog.IdeConsoleLogger {
    public void error(String text, Throwable t) {
      consoleErrors.add(text);
    }

    public void error(String text) {
      consoleErrors.add(text);
    }

    public void warn(String text, Throwable t) {
    }

    public void warn(String text) {
    }

    public void info(String text) {
    }

    public void debug(String text) {
    }

    public boolean canLogDebug() {
      return false;
    }

    public void openConsole() {
    }
  }
}
