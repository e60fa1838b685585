/*
 * DefaultHttpClient variant whose only change is installing a Java14UserTokenHandler; both
 * constructors hand an optional connection manager straight to the parent.
 */
package org.zeroturnaround.http.apache;

import org.zeroturnaround.bundled.org.apache.http.client.UserTokenHandler;
import org.zeroturnaround.bundled.org.apache.http.conn.ClientConnectionManager;
import org.zeroturnaround.bundled.org.apache.http.impl.client.DefaultHttpClient;

public final class Java14DefaultHttpClient extends DefaultHttpClient {

  public Java14DefaultHttpClient() {
    super();
  }

  public Java14DefaultHttpClient(ClientConnectionManager conman) {
    super(conman);
  }

  @Override
  protected UserTokenHandler createUserTokenHandler() {
    return new Java14UserTokenHandler();
  }
}
