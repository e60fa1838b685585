package org.zeroturnaround.jrebel.ide.common.build.info;

import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletRequest;
import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.jrebel.ide.common.http.server.RequestHandler;

/**
 * This IDE gives the agent no build information: a build-info request is answered "501 Not Implemented".
 */
public class NotImplementedBuildInfoHandler implements RequestHandler {

  static final String BUILD_INFO_TARGET = "/build-info";

  @Override
  public boolean handle(String target, HttpServletRequest request, HttpServletResponse response) {
    if (!BUILD_INFO_TARGET.equals(target)) return false;
    response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
    return true;
  }
}
