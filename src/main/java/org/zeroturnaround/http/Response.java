/*
 * Holds an HTTP status code and response body in final public fields.
 */
package org.zeroturnaround.http;

public final class Response {

  public final int statusCode;
  public final String body;

  public Response(int statusCode, String body) {
    this.statusCode = statusCode;
    this.body = body;
  }
}
