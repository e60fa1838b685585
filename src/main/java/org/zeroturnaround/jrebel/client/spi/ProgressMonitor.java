package org.zeroturnaround.jrebel.client.spi;

/**
 * Progress reporting for long running client operations; the IDE shows it the way it can.
 */
public interface ProgressMonitor {

  /** Reports nothing and runs sub tasks in the calling thread. */
  ProgressMonitor NONE = new ProgressMonitor() {
    public void subTask(String name) {
    }

    public <T> T syncExecLongRunningSubTask(String name, SubTask<T> task) throws Exception {
      return task.run(this);
    }
  };

  void subTask(String name);

  /**
   * Runs the task and waits for its result, showing its name while it runs.
   */
  <T> T syncExecLongRunningSubTask(String name, SubTask<T> task) throws Exception;

  interface SubTask<T> {
    T run(ProgressMonitor subMonitor) throws Exception;
  }
}
