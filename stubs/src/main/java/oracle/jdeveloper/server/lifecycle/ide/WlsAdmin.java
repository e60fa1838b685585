// Stand-in for JDeveloper's API (oracle.jdeveloper.server.lifecycle.ide.WlsAdmin): a WebLogic server's settings.
package oracle.jdeveloper.server.lifecycle.ide;

import java.net.URL;

public class WlsAdmin {

  private final URL serverURL;
  private final URL domainHomeURL;

  /** Stand-in only. */
  public WlsAdmin(URL serverURL, URL domainHomeURL) {
    this.serverURL = serverURL;
    this.domainHomeURL = domainHomeURL;
  }

  public URL getServerURL() {
    return serverURL;
  }

  public URL getDomainHomeURL() {
    return domainHomeURL;
  }
}
