package org.zeroturnaround.javarebel.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction.TransactionAbortedException;

public class PreferencesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // two stores on one directory stand for the IDE and an agent process sharing ~/.jrebel
  @Test
  public void storesOnOneDirectorySeeEachOthersCommittedWrites() throws Exception {
    Preferences ide = new Preferences(tmp.getRoot());
    Preferences agent = new Preferences(tmp.getRoot());

    ide.put("ide.agent.source", "embedded");
    agent.putLong("ide-protocol.latest-message", 42L);
    assertEquals("embedded", agent.get("ide.agent.source"));
    assertEquals(42L, ide.getLong("ide-protocol.latest-message", 0L));

    // A snapshot keeps the values as they were when it was taken. Later commits from either store
    // do not change it.
    PreferencesSnapshot before = ide.snapshot();
    agent.remove("ide.agent.source");
    assertNull(ide.get("ide.agent.source"));
    assertEquals("embedded", before.get("ide.agent.source"));
  }

  @Test
  public void transactionThatLosesARaceAbortsAndIsRetriedOnFreshValues() throws Exception {
    Preferences ide = new Preferences(tmp.getRoot());
    Preferences agent = new Preferences(tmp.getRoot());
    ide.put("used_containers", "tomcat");

    String seen = ide.get("used_containers");
    agent.put("used_containers", "tomcat|jetty"); // the other process commits in between
    try {
      // put(key, expected, new) is a compare-and-set. It commits only if the stored value still
      // equals seen, which is tomcat here, while the store already holds tomcat|jetty.
      ide.run(new PreferencesTransaction().put("used_containers", seen, seen + "|wildfly"));
      fail("a stale compare-and-set must abort");
    } catch (TransactionAbortedException expected) {
      assertEquals("tomcat|jetty", ide.get("used_containers"));
    }

    // A retry has to re-read the value first. Reusing the stale one would abort again.
    seen = ide.get("used_containers");
    ide.run(new PreferencesTransaction().put("used_containers", seen, seen + "|wildfly"));
    assertEquals("tomcat|jetty|wildfly", agent.get("used_containers"));
  }
}
