package org.zeroturnaround.http;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Request {

  private final String baseUrl;

  private final List<Pair> params = new ArrayList<>();

  private final List<Pair> headers = new ArrayList<>();

  private Integer timeout;

  public final static class Pair {
    public final String key;
    public final String value;

    public Pair(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }

  public Request(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public Request param(String key, String value) {
    params.add(new Pair(key, value));
    return this;
  }

  public Request header(String key, String value) {
    headers.add(new Pair(key, value));
    return this;
  }

  public List<Pair> getHeaders() {
    return Collections.unmodifiableList(headers);
  }

  public Integer getTimeout() {
    return timeout;
  }

  public void setTimeout(Integer timeout) {
    this.timeout = timeout;
  }

  /**
   * @param method HTTP Method of the request. POST, GET or DELETE are supported.
   * @return URL matching given HTTP Method of the request.
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public URL urlFor(String method) throws MalformedURLException, UnsupportedEncodingException {
    if (HttpConstants.POST.equals(method)) {
      return urlWithoutParams();
    }
    return urlWithParams();
  }

  /**
   * @return Constructs a URL with no additional query params.
   * @throws MalformedURLException
   */
  public URL urlWithoutParams() throws MalformedURLException {
    return new URL(baseUrl);
  }

  /**
   * @return Constructs a URL with supplied query params appended to base URL.
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public URL urlWithParams() throws MalformedURLException, UnsupportedEncodingException {
    if (params.isEmpty()) {
      return urlWithoutParams();
    }
    String urlString = baseUrl + "?" + urlEncodedParams();
    return new URL(urlString);
  }

  /**
   * @return Returns the query params encoded in URL style. For example, "email=blah%40blah.com&foo=bar".
   * @throws UnsupportedEncodingException
   */
  public String urlEncodedParams() throws UnsupportedEncodingException {
    StringBuffer buf = new StringBuffer();
    boolean first = true;

    for (Pair pair : params) {
      String key = URLEncoder.encode(pair.key, "UTF-8");
      String value = pair.value == null ? "" : URLEncoder.encode(pair.value, "UTF-8");
      if (!first) {
        buf.append("&");
      } else {
        first = false;
      }
      buf.append(key).append("=").append(value);
    }
    return buf.toString();
  }

  /**
   * @return boolean - If this request has any query params.
   */
  public boolean hasParams() {
    return !params.isEmpty();
  }
}
