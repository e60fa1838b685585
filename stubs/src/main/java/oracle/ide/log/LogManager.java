// Stand-in for JDeveloper's API (oracle.ide.log.LogManager): the IDE's log window and its pages.
package oracle.ide.log;

import oracle.ide.Ide;

public final class LogManager {

  private static final LogManager INSTANCE = new LogManager();

  private final LogPage msgPage = new LogPage("Messages");

  private LogManager() {
  }

  public static LogManager getLogManager() {
    return INSTANCE;
  }

  /** The main page of the log window. */
  public LogPage getMsgPage() {
    return msgPage;
  }

  public void showLog() {
    Ide.showLogInMainWindow();
  }

  /** Stand-in only: the log as it stands, for a try to read. */
  public String getText() {
    return msgPage.getText();
  }
}
