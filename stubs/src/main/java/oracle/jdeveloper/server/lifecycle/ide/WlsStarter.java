// Stand-in for JDeveloper's API (oracle.jdeveloper.server.lifecycle.ide.WlsStarter): the starter of the integrated
// WebLogic server; its work is done by a private delegate.
package oracle.jdeveloper.server.lifecycle.ide;

import oracle.ide.runner.Starter;

public class WlsStarter extends Starter {

  private final WlsStarterImpl delegate;

  /** Stand-in only. */
  public WlsStarter(WlsStarterImpl delegate) {
    this.delegate = delegate;
  }
}
