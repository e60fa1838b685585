/*
 * Serves HTTP notification requests on the "/" and "/echo-log" targets. It flattens the request
 * parameters into a single-valued map, parses that map into a message and passes it to the
 * NotificationProtocol supplied at construction.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletRequest;
import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.http.server.RequestHandler;

public class NotificationRequestHandler implements RequestHandler {

  private final static Log log = JRebelClientAdapter.getInstance().getLogger(NotificationRequestHandler.class);
  private final NotificationProtocol notificationProtocol;

  public NotificationRequestHandler(NotificationProtocol notificationProtocol) {
    this.notificationProtocol = notificationProtocol;
  }

  @Override
  public boolean handle(String target, HttpServletRequest request, HttpServletResponse response) {
    // Returning false signals that this handler did not take the request.
    if (!"/".equals(target) && !"/echo-log".equals(target)) return false;
    Map<String, String> flattenedRequestParameters = new HashMap<String, String>();
    for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
      // Each parameter must carry exactly one value. A repeated parameter such as a=1&a=2 rejects
      // the whole request with false and sets no status.
      if (entry.getValue().length != 1) {
        log.error("Malformed Notification request: {}, has more than one value ({}) for parameter {}", request, Arrays.toString(entry.getValue()), entry.getKey());
        return false;
      }
      flattenedRequestParameters.put(entry.getKey(), entry.getValue()[0]);
    }
    // The echo target is stored as the endpoint parameter, overwriting any endpoint the client
    // sent, so NotificationProtocol routes the message to its console handlers.
    if ("/echo-log".equals(target)) {
      flattenedRequestParameters.put("endpoint", target);
    }
    notificationProtocol.send(NotificationMessageParser.toIdeMessage(flattenedRequestParameters));
    // Status 200 is set whatever the protocol did, even if no handler took the message.
    response.setStatus(HttpServletResponse.SC_OK);
    return true;
  }
}
