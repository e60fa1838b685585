package com.talnolio.config.gui.activation;

/**
 * A named thread that runs one step of the wizard (activation, trial registration) off the event dispatch thread.
 */
class Task extends Thread {

  Task(String name, Runnable runnable) {
    super(runnable, name);
  }
}
