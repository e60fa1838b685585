/*
 * Shared HTTP method name strings for POST, GET and DELETE.
 */
package org.zeroturnaround.http;

public interface HttpConstants {

  public final static String POST = "POST";
  public final static String GET = "GET";
  public final static String DELETE = "DELETE";
}
