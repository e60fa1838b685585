/*
 * Holds one process-wide notification server, created when this class is first initialized. Its
 * handler tries the notification handler and then the build-info handler, in that order. Creating
 * the server binds no port; callers must still call start() on the instance.
 */
package org.zeroturnaround.jrebel.ide.common.http.server;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.build.info.NotImplementedBuildInfoHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationProtocol;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationRequestHandler;

public class IDEPluginHttpServerHolder {
  private static final IDEPluginHTTPServer SERVER_INSTANCE = createHttpServerInstance();

  @NotNull
  private static IDEPluginHTTPServer createHttpServerInstance() {
    RequestDelegator handler = new RequestDelegator(new RequestHandler[]{
            new NotificationRequestHandler(new NotificationProtocol("singleton")),
            new NotImplementedBuildInfoHandler()
    });
    return new IDEPluginHTTPServer("singleton", handler);
  }

  public static IDEPluginHTTPServer getInstance() {
    return SERVER_INSTANCE;
  }
}
