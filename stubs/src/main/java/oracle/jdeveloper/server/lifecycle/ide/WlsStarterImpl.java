// Stand-in for JDeveloper's API (oracle.jdeveloper.server.lifecycle.ide.WlsStarterImpl): what starts a WebLogic server.
package oracle.jdeveloper.server.lifecycle.ide;

public class WlsStarterImpl {

  private final WlsAdmin wlsAdmin;

  /** Stand-in only. */
  public WlsStarterImpl(WlsAdmin wlsAdmin) {
    this.wlsAdmin = wlsAdmin;
  }

  public WlsAdmin getWlsAdmin() {
    return wlsAdmin;
  }
}
