/*
 * Manages the nightly JRebel agent: it looks up the latest nightly build, decides how the IDE's
 * nightly and stable update buttons should look, and downloads and unpacks the agent zip on a
 * background thread. A single atomic flag ties these together. downloadLatest sets it, and every
 * exit of the background job clears it. While it is set, lookups are skipped and the download
 * button reports progress. The download job reports each stage to a NightlySetupListener, polls
 * that listener for cancellation between stages and during reads, and finishes with a success,
 * error or cancel state.
 */
package org.zeroturnaround.jrebel.client.nightly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.input.ProxyInputStream;
import org.zeroturnaround.bundled.org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpGet;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.AgentValidationUtil;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersion;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.zip.ZipUtil;

/**
 * "Main entrypoint" for client/GUI code. Do lookups and handle downloading.
 * 
 * This is a singleton.
 */
public class NightlyDownloadManager {

  /**
   * Resolved once at class load from the client adapter singleton.
   */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NightlyDownloadManager.class);

  private static final String NIGHTLY_URL = "http://update.vendor.example/jrebel/jrebel-nightly.zip";

  private static final NightlyDownloadManager instance = new NightlyDownloadManager();

  /**
   * Each pair holds whether the download button is enabled on the left and its disabled tooltip on
   * the right; only BUTTON_STATE_CAN_DOWNLOAD is enabled, and it carries a null tooltip.
   */
  public static final Pair<Boolean, String> BUTTON_STATE_DOWNLOAD_IN_PROGRESS = Pair.of(false, "Downloading nightly build ..");
  public static final Pair<Boolean, String> BUTTON_STATE_CANNOT_GET_BUILD_INFO = Pair.of(false, "Cannot download nightly build info from the server.");
  public static final Pair<Boolean, String> BUTTON_STATE_ALREADY_LATEST =  Pair.of(false, "You are already running on latest nightly build.");
  public static final Pair<Boolean, String> BUTTON_STATE_CAN_DOWNLOAD =  Pair.of(true, null);
  
  /**
   * Single worker thread, so download jobs run one after another and off the caller's thread.
   */
  private final ExecutorService executor;
  private final NightlyLookup nightlyLookup;
  /**
   * True from a successful compareAndSet in downloadLatest until stopSuccess, stopError or the
   * cancel branch of downloadLatestImpl resets it.
   */
  private final AtomicBoolean downloadRunning;
  /**
   * Supplies a new HTTP client for each download; downloadToFile closes it after use.
   */
  private final HttpClientProvider httpClientProvider;

  interface HttpClientProvider {
    public CloseableHttpClient get();
  }

  NightlyDownloadManager() {
    executor = ExecutorUtil.newSingleThreadExecutor("rebel-nightly-download-%d");
    nightlyLookup = new NightlyLookup();
    downloadRunning = new AtomicBoolean(false);
    // The default provider builds a fresh client per call, so no connection state is kept between
    // downloads.
    httpClientProvider = new HttpClientProvider() {

      @Override
      public CloseableHttpClient get() {
        return new HttpClientBuilder().build();
      }
    };
  }

  public static NightlyDownloadManager getInstance() {
    return instance;
  }


  /**
   * While a download runs, the listener receives no callback at all, because the lookup is never
   * started.
   */
  public void refresh(NightlyLookupListener listener) {
    // no lookup while a download is running
    if (!downloadRunning.get()) {
      nightlyLookup.refresh(listener);
    }
  }
  
  /**
   * 
   * @param currentExternalAgent
   *          - currently used external agent's location (user selected)
   * @return pair of whether the download can start and the tooltip when it can't
   */
  @NotNull
  public Pair<Boolean, String> canStartDownloadOrGetDisabledTooltip(@Nullable File currentExternalAgent) {
    // Checks run in priority order: a running download wins over missing build info, which wins
    // over the version comparison.
    if (downloadRunning.get()) {
      return BUTTON_STATE_DOWNLOAD_IN_PROGRESS;
    }
    if (getLastResponse() == null) {
      return BUTTON_STATE_CANNOT_GET_BUILD_INFO;
    }
    // getLastResponse is read twice, so a lookup that completes in between could change the value
    // seen by the second call.
    if (isSameVersion(getLastResponse(), currentExternalAgent)) {
      return BUTTON_STATE_ALREADY_LATEST;
    }
    return BUTTON_STATE_CAN_DOWNLOAD;
  }


  /**
   * The selected agent counts as current only if it is exactly the jar this build would be cached
   * at, nightly_cache/<timestamp>/jrebel/jrebel.jar. File.equals compares path names, so the same
   * file reached through a different path is not a match.
   */
  private boolean isSameVersion(@NotNull NightlyDto lastResponse, @Nullable File currentExternalAgent) {
    if (currentExternalAgent == null || !currentExternalAgent.isFile()) {
      return false;
    }

    File expectedPath = getTargetDir(lastResponse);
    File currentAgent = getJRebelAgent(expectedPath);
    if (currentAgent == null) {
      return false;
    }

    return currentAgent.equals(currentExternalAgent);
  }

  @Nullable
  public NightlyDto getLastResponse() {
    return nightlyLookup.getLastResponse();
  }

  public void downloadLatest(NightlySetupListener listener) {
    updateState(listener, NightlyDownloadState.NEW);
    // NEW is reported before the flag test, so a caller that loses the race sees NEW followed at
    // once by ERROR, and no second job is queued.
    if (downloadRunning.compareAndSet(false, true)) {
      executor.submit(() -> downloadLatestImpl(listener));
    } else {
      updateState(listener, NightlyDownloadState.ERROR);
      log.warn("Download already in progress");
    }
  }

  public static enum StableButtonState {
    /**
     * Only three visibility and enabled combinations exist; a hidden but enabled button cannot be
     * expressed.
     */
    NOT_VISIBLE(false, false), VISIBLE_DISABLED(true, false), VISIBLE_ENABLED(true, true);
    private final boolean visible;
    private final boolean enabled;

    private StableButtonState(boolean visible, boolean enabled) {
      this.visible = visible;
      this.enabled = enabled;
    }

    public boolean isVisible() {
      return visible;
    }

    public boolean isEnabled() {
      return enabled;
    }
  }

  /**
   * @param externalJRebelJar
   *          - currently used external agent's location (user selected)
   * @param embeddedJRebelJar
   *          - currently used embedded agent's location (within application)
   */
  public StableButtonState getStableUpdateButtonState(@Nullable File externalJRebelJar, @NotNull File embeddedJRebelJar) {
    // The button stays hidden unless a stable version is known, the external jar is a valid path,
    // and that jar reports a snapshot version.
    Version latestStableVersion = PluginLatestVersion.findLatestVersion();

    if (latestStableVersion == null) {
      log.warn("Cannot update - could not detect latest stable version");
      return StableButtonState.NOT_VISIBLE;
    }

    if (!AgentValidationUtil.isValidJRebelPath(externalJRebelJar)) {
      log.debug("Cannot update - {} is not a file", externalJRebelJar);
      return StableButtonState.NOT_VISIBLE;
    }

    try {
      final Version externalVersion = getVersion(externalJRebelJar);
      // only a snapshot external agent can be updated to stable
      if (externalVersion.isSnapshot()) {
        // Enabled only when both jars are older than the latest stable version; if either one is
        // already at or past it, the button is shown but disabled.
        final Version embeddedVersion = getVersion(embeddedJRebelJar);
        // if both embedded and external versions are older than latest stable, the button is enabled
        if (embeddedVersion.isBefore(latestStableVersion) && externalVersion.isBefore(latestStableVersion)) {
          log.debug("Can update - is snapshot and newer version available");
          return StableButtonState.VISIBLE_ENABLED;
        } else {
          log.debug("Can update - is snapshot and newer version available");
          return StableButtonState.VISIBLE_DISABLED;
        }
      }
    } catch (Exception e) {
        log.error("Failed to compare versions", e);
    }
    
    return StableButtonState.NOT_VISIBLE;
  }

  @NotNull
  public String getNightlyButtonText(@NotNull JRebelClientSettings.AgentSelection agentSelection) {
    // Any selection other than EXTERNAL gets the text for switching to the nightly build.
    return agentSelection == JRebelClientSettings.AgentSelection.EXTERNAL ? "Update nightly build" : "Switch to latest nightly build";
  }

  @NotNull
  public String getDownloadConfirmationTextForSwing(@NotNull NightlyDto dto) {
    String format = "<html><div style='width:400px;'>%s</div></html>";
    // The newline replacement runs after formatting, so newlines in the version or timestamp
    // become breaks too; the blank line in the SWT text becomes two <br/> tags.
    return String.format(format, getDownloadConfirmationTextForSwt(dto)).replace("\n", "<br/>");
  }

  @NotNull
  public String getDownloadConfirmationTextForSwt(@NotNull NightlyDto dto) {
    String format = "You are about to download and switch to the latest JRebel agent nightly build (%s built on %s). "
        + "Use this to get bleeding edge updates and fixes.\n\n" + "The nightly build might be not as stable as the latest JRebel production release. "
        + "We advise to switch to production release when available.";
    // The nightly version fills the first placeholder and the nightly timestamp the second.
    return String.format(format, dto.nightlyVersion, dto.nightlyTimestamp);
  }

  private Version getVersion(@Nullable File jrebelJar) {
    return new JRebel(jrebelJar).getVersion();
  }

  /**
   * Runs on the executor thread. The stages run in a fixed order: fresh lookup, cache check,
   * download, extract, verify. Cancellation is checked between stages and during reads, so a
   * cancel takes effect only at those points.
   */
  private void downloadLatestImpl(NightlySetupListener listener) {
    try {
      updateState(listener, NightlyDownloadState.CHECKING_LATEST_VERSION);

      // A fresh lookup is made rather than reusing the cached response, so the target directory is
      // keyed by the newest timestamp.
      final NightlyDto dto = getFreshNightlyDto();
      if (dto == null) {
        log.error("Couldn't download nightly as version endpoint didn't return valid response");
        stopError(listener);
        return;
      }

      throwErrorIfCancelled(listener);

      File targetDir = getTargetDir(dto);
      // A cache directory for this timestamp that already holds jrebel/jrebel.jar finishes the job
      // without any network access. A directory without that jar is deleted so extraction starts
      // from empty.
      if (targetDir.exists()) {
        File currentAgent = getJRebelAgent(targetDir);
        if (currentAgent != null) {
          log.info("Using previously downloaded agent at {}", currentAgent);
          stopSuccess(listener, currentAgent);
          return;
        }

        log.info("Deleting existing target directory as it didn't contain agent");
        FileUtils.deleteDirectory(targetDir);
      }

      throwErrorIfCancelled(listener);

      updateState(listener, NightlyDownloadState.DOWNLOADING);
      // A non-200 reply surfaces here as an IllegalStateException, and the generic catch turns it
      // into stopError.
      File zippedFile = downloadAgentZip(dto, listener);

      throwErrorIfCancelled(listener);

      updateState(listener, NightlyDownloadState.EXTRACTING);
      extract(zippedFile, targetDir);

      throwErrorIfCancelled(listener);

      // Verifies that the zip unpacked to jrebel/jrebel.jar; a zip with a different layout is
      // reported as an error.
      File currentAgent = getJRebelAgent(targetDir);
      if (currentAgent == null) {
        log.error("Something went wrong, agent not downloaded");
        stopError(listener);
      } else {
        log.info("Completed nightly download, agent ready at {}", currentAgent);
        stopSuccess(listener, currentAgent);
      }
    } catch (CancellationException e) {
      log.warn("Downloading was canceled");
      downloadRunning.set(false);
      updateState(listener, NightlyDownloadState.CANCELLED);
    } catch (Exception e) {
      // Also catches an InterruptedException from the lookup wait and any failure raised by the
      // notification calls in stopSuccess.
      log.error(e);
      stopError(listener);
    }
  }

  private void throwErrorIfCancelled(NightlySetupListener listener) throws CancellationException {
    if (listener.isCancelled()) {
      throw new CancellationException();
    }
  }

  /**
   * Listener exceptions are logged and swallowed, so a faulty listener cannot abort the download
   * or skip the flag reset.
   */
  private void updateState(NightlySetupListener listener, NightlyDownloadState state) {
    log.debug("New state: {}", state);
    try {
      listener.onStateChange(state);
    } catch (Exception e) {
      log.error("Got error while notifying of new state", e);
    }
  }

  /**
   * The flag is cleared first, so code run from onAgentReady already sees that no download is
   * running. COMPLETE is always the last state sent, after the user notification.
   */
  private void stopSuccess(NightlySetupListener listener, File agent) {
    downloadRunning.set(false);
    // Records the time of the switch under the ide.switched-to-nightly preference.
    PreferencesWrapper.getInstance().getPrefs().putLong("ide.switched-to-nightly", System.currentTimeMillis());

    try {
      listener.onAgentReady(agent);
    } catch (Exception e) {
      log.error("Got error while notifying of agent being ready", e);
    }

    String title = "Nightly build download complete";
    String message = "JRebel nightly build agent downloaded. To start using the nightly build agent, please restart your JVM.";
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO).setMessage(new HtmlMessageProducer(title, message)).immediate().send();
    
    updateState(listener, NightlyDownloadState.COMPLETE);
  }

  private void stopError(NightlySetupListener listener) {
    downloadRunning.set(false);

    String title = "Nightly build download failed";
    String message = "Downloading JRebel nightly build agent has failed. Check the logs for details.";
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.ERROR).setMessage(new HtmlMessageProducer(title, message)).immediate().send();
    
    updateState(listener, NightlyDownloadState.ERROR);

  }

  @Nullable
  private File getJRebelAgent(File targetDir) {
    // The expected agent location inside any extracted or cached nightly directory.
    File agent = new File(new File(targetDir, "jrebel"), "jrebel.jar");
    if (agent.isFile()) {
      return agent;
    }

    return null;
  }

  File getTargetDir(NightlyDto dto) {
    // Each build gets its own directory under the user home's nightly_cache, named by its
    // timestamp, so different builds never overwrite each other.
    return new File(new File(JRebelConfiguration.getUserHomeDir(), "nightly_cache"), dto.nightlyTimestamp);
  }

  private File downloadAgentZip(NightlyDto dto, NightlySetupListener listener) throws IOException {
    // Always fetches the fixed NIGHTLY_URL; the dto only contributes the timestamp used in the
    // temp file name.
    File tempFile = File.createTempFile("jrebel-nightly-" + dto.nightlyTimestamp, ".zip");
    log.debug("Starting download, will save to {}", tempFile);

    downloadToFile(NIGHTLY_URL, tempFile, listener);

    log.debug("Received zip file, size {}", tempFile.length());

    return tempFile;
  }

  private void downloadToFile(String url, File file, NightlySetupListener listener) {
    // try-with-resources closes the client on every path, including the exceptions thrown below.
    try (CloseableHttpClient client = httpClientProvider.get()) {
      HttpResponse response = client.execute(new HttpGet(url));

      int statusCode = response.getStatusLine().getStatusCode();
      log.trace("Got status code {}", statusCode);

      if (statusCode == 200) {
        // The body is read through the cancel-checking wrapper, so a cancel stops the copy
        // mid-stream.
        InputStream in = cancelableInputStream(response, listener);
        try (OutputStream out = new FileOutputStream(file)) {
          IOUtils.copyLarge(in, out);
        }
      } else {
        throw new IllegalStateException(String.format("Download failed for '%s', with status: %s", url, response.getStatusLine()));
      }
    } catch (IOException e) {
      log.warn("Couldn't query update site for new version", e);
    }
  }

  private InputStream cancelableInputStream(HttpResponse response, NightlySetupListener listener) throws IOException {
    // Cancellation is polled before every read(byte[]) call. It is thrown as an unchecked
    // exception because read may only declare IOException.
    return new ProxyInputStream(response.getEntity().getContent()) {
      @Override
      public int read(byte[] b) throws IOException {
        throwErrorIfCancelled(listener);
        return super.read(b);
      }
    };

  }

  private void extract(File zippedFile, File targetDir) {
    log.debug("Started extracting agent zip to {}", targetDir);
    // Unpacks into targetDir. For a new download, that directory either did not exist or was just
    // deleted.
    ZipUtil.unpack(zippedFile, targetDir);
    log.debug("Completed extracting");
  }

  private NightlyDto getFreshNightlyDto() throws InterruptedException {
    // Blocks the executor thread until the lookup calls back with either a response or an error.
    // The wait has no timeout.
    final CountDownLatch latch = new CountDownLatch(1);
    nightlyLookup.refresh(new NightlyLookupListener() {

      @Override
      public void gotResponse(NightlyDto dto) {
        latch.countDown();
      }

      @Override
      public void gotError() {
        latch.countDown();
      }

    });

    latch.await();

    // Returns whatever the lookup holds after the callback, not the dto passed to gotResponse.
    return nightlyLookup.getLastResponse();
  }

  /**
   * A private unchecked type, distinct from java.util.concurrent.CancellationException, so the
   * download's catch blocks can tell a cancel apart from other failures.
   */
  private static class CancellationException extends RuntimeException {

    private static final long serialVersionUID = 1L;
  }

}
