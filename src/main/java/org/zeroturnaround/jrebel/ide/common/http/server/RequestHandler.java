package org.zeroturnaround.jrebel.ide.common.http.server;

import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletRequest;
import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletResponse;

public interface RequestHandler {
  /**
   * Handles a request
   *
   * @param target   request url
   * @param request  request
   * @param response response
   * @return false if request was not handled and should be passed to other handlers. true if this handler handles
   *         an URL.
   */
  boolean handle(String target, HttpServletRequest request, HttpServletResponse response);
}
