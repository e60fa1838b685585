/*
 * Jetty handler that passes each request to a fixed list of RequestHandlers in array order. It
 * stops at the first handler that returns true and marks the request as handled; if none returns
 * true, the request is left unmarked.
 */
package org.zeroturnaround.jrebel.ide.common.http.server;

import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletRequest;
import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletResponse;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Request;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.handler.AbstractHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestDelegator extends AbstractHandler {
  private final List<RequestHandler> delegates;

  public RequestDelegator(RequestHandler[] delegates) {
    // The list is built from a copy of the array, so later changes to the caller's array do not
    // affect dispatch.
    this.delegates = new CopyOnWriteArrayList<>(delegates);
  }

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
    for (RequestHandler delegate : delegates)
      if (delegate.handle(target, request, response)) {
        baseRequest.setHandled(true);
        return;
      }
  }
}
