package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.event.BaseEventListener;
import com.talnolio.jrebel.remoting.listener.SyncOperationSuccessListener;
import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;
import com.talnolio.jrebel.remoting.metrics.SyncCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

/**
 * The IDE's remote server support: the server configurations, the synchronizations, their listeners and stats.
 */
public class RemotingContext {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemotingContext.class);

  private final RemoteServerConfigurations configurations = new RemoteServerConfigurations();
  private final Servers servers = new Servers();
  private final SyncCompletion syncCompletion = new SyncCompletion();
  private final StatsStore statsStore = new StatsStore();
  private final RemotingMetrics metrics = new RemotingMetrics();

  public RemoteServerConfigurations getConfigurations() {
    return configurations;
  }

  public Servers getServers() {
    return servers;
  }

  public SyncCompletion getSyncCompletion() {
    return syncCompletion;
  }

  public RemotingMetrics getMetrics() {
    return metrics;
  }

  public StatsStore getStatsStore() {
    return statsStore;
  }

  /**
   * Runs the synchronizations, one at a time, off the caller's thread.
   */
  public class Servers {
    /**
     * One thread runs the syncs one at a time, in order. It is a daemon, so queued syncs don't
     * keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "rebel-remote-sync");
      t.setDaemon(true);
      return t;
    });

    /**
     * Synchronizes the module's files to its server in one transaction; {@code done} runs when it has ended.
     */
    public void scheduleSync(BaseRemoteModule module, Runnable done, SyncOperationSettings settings) {
      executor.execute(() -> {
        try {
          sync(module, settings);
        } catch (Throwable t) {
          // Any failure is logged here instead of escaping the executor's thread.
          consoleLog.error("[Project " + module.getName() + "] Synchronization failed! " + t.getMessage(), t);
        } finally {
          // Runs whether the sync committed, was skipped or failed.
          done.run();
        }
      });
    }

    private void sync(BaseRemoteModule module, SyncOperationSettings settings) {
      RemoteServerConfiguration server = configurations.getModuleSpecificRemoteServer(module.getIdeModule());
      // Syncs only when the module has its own server selected and sync is on. Otherwise it only
      // logs, and done still runs.
      if (configurations.getServerSelection(module.getIdeModule()) != RemoteServerConfigurations.ServerSelection.MODULE
          || server == null || !server.isSyncEnabled()) {
        consoleLog.info("[Project " + module.getName() + "] No remote server to synchronize to");
        return;
      }
      consoleLog.debug("Synchronizing {} ({})", module.getName(), settings);
      long start = System.currentTimeMillis();
      // Set from the listener; it stays false unless the commit reports success.
      AtomicBoolean committed = new AtomicBoolean();
      Transaction transaction = new Transaction(module, server);
      transaction.addListener(new BaseEventListener() {
        @Override
        public void commited(boolean success) {
          committed.set(success);
        }
      });
      try {
        transaction.synchronize();
      } finally {
        transaction.close();
        // Runs also when synchronize throws, so any sync that didn't commit empties the server's
        // hash cache.
        if (!committed.get()) {
          // what was sent is unknown: next time compare every file again
          module.getHashCache(server.getUrl()).clear();
        }
      }
      // Time, count and listeners cover committed syncs only. The time includes setup from start.
      if (committed.get()) {
        statsStore.storeSyncTime(System.currentTimeMillis() - start);
        new SyncCounter().increaseSyncCount();
        syncCompletion.fire(new TransactionInfo(transaction));
      }
    }
  }

  /**
   * Tells its listeners about each committed synchronization.
   */
  public static class SyncCompletion {
    /**
     * Copy-on-write, so listeners can be added or removed while fire iterates on the sync thread.
     */
    private final List<SyncOperationSuccessListener> listeners = new CopyOnWriteArrayList<SyncOperationSuccessListener>();

    public void addListener(SyncOperationSuccessListener listener) {
      listeners.add(listener);
    }

    public void removeListener(SyncOperationSuccessListener listener) {
      listeners.remove(listener);
    }

    /**
     * A listener that throws stops the later ones and is logged as a failed sync, though the
     * transaction committed.
     */
    void fire(TransactionInfo info) {
      for (SyncOperationSuccessListener listener : listeners) {
        listener.syncSucceeded(info);
      }
    }
  }

  /**
   * Durations of the synchronizations since the stats were last sent.
   */
  public static class StatsStore {
    private final List<Long> syncTimes = new ArrayList<Long>();

    public synchronized void storeSyncTime(long millis) {
      syncTimes.add(millis);
    }

    public synchronized List<Long> getSyncTimes() {
      // A copy, so callers can read it while new times are stored.
      return new ArrayList<Long>(syncTimes);
    }

    public synchronized void cleanStats() {
      syncTimes.clear();
    }
  }
}
