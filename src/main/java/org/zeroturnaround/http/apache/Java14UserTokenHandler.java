package org.zeroturnaround.http.apache;

import org.zeroturnaround.bundled.org.apache.http.auth.AuthState;
import org.zeroturnaround.bundled.org.apache.http.auth.Credentials;
import org.zeroturnaround.bundled.org.apache.http.client.UserTokenHandler;
import org.zeroturnaround.bundled.org.apache.http.client.protocol.ClientContext;
import org.zeroturnaround.bundled.org.apache.http.protocol.HttpContext;

/**
 * The user of a connection is the user it authenticated to the target as; unlike the default handler it does not ask
 * the SSL session for its local principal.
 */
public class Java14UserTokenHandler implements UserTokenHandler {

  @Override
  public Object getUserToken(HttpContext context) {
    AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
    Credentials credentials = authState == null ? null : authState.getCredentials();
    return credentials == null ? null : credentials.getUserPrincipal();
  }
}
