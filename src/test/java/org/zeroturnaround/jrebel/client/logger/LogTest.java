package org.zeroturnaround.jrebel.client.logger;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class LogTest {

  @Test
  public void initWritesThePluginLogIncludingWhatWasLoggedBeforeIt() throws Exception {
    // as in RebelAddin: static loggers are made before Log.init and before the IDE sets its adapter
    Log early = JRebelClientAdapter.getInstance().getLogger(LogTest.class);
    early.info("logged before init");

    // The logger made before init must write to the same file afterwards. Both lines are checked
    // below.
    Log.init(Log.Product.JDEVELOPER);
    early.info("logged after init");

    // For Product.JDEVELOPER the plug-in log is jrebel-jdeveloper.log in the user home dir.
    File logFile = new File(JRebelConfiguration.getUserHomeDir(), "jrebel-jdeveloper.log");
    String text = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
    assertTrue(text, text.contains("logged before init"));
    assertTrue(text, text.contains("logged after init"));
  }
}
