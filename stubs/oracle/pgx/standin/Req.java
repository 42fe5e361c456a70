// Part of the stand-in for the graph server (see StandInServer); not the real engine.
package oracle.pgx.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.util.JsonUtil;

/**
 * One request as a handler sees it: its session (from the SID cookie), JSON body, headers, query
 * parameters and cookies; plus the cookies and status of the reply.
 */
public final class Req {

  final String method;
  final String path;
  private final JsonNode body;
  private final Headers headers;
  private final Map<String, List<String>> query;
  private final Map<String, String> cookies;
  Session session;
  final List<String> setCookies = new ArrayList<>();
  int status = 200;

  Req(String method, String path, JsonNode body, Headers headers, Map<String, List<String>> query,
      Map<String, String> cookies) {
    this.method = method;
    this.path = path;
    this.body = body;
    this.headers = headers;
    this.query = query;
    this.cookies = cookies;
  }

  /** The session named by the SID cookie; NotFoundException if the request names none. */
  public Session session() {
    if (session == null) {
      throw new NotFoundException("no session");
    }
    return session;
  }

  /** The JSON body; a missing node when the request has none. */
  public JsonNode body() {
    return body;
  }

  /** The JSON body read as the given request class. */
  public <T> T body(Class<T> type) {
    try {
      return JsonUtil.getMapper().treeToValue(body, type);
    } catch (IOException e) {
      throw new IllegalArgumentException("cannot read the body as " + type.getSimpleName() + ": " + e.getMessage());
    }
  }

  public String header(String name) {
    return headers.getFirst(name);
  }

  /** The header's value; NotFoundException if it is missing. */
  public String required(String headerName) {
    String value = header(headerName);
    if (value == null) {
      throw new NotFoundException("missing header " + headerName);
    }
    return value;
  }

  public String query(String name) {
    List<String> values = query.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  public int query(String name, int defaultValue) {
    String value = query(name);
    return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
  }

  public String cookie(String name) {
    return cookies.get(name);
  }

  public void setCookie(String name, String value) {
    setCookies.add(name + "=" + value + "; Path=/");
  }

  /** Sets the reply status of a direct route (e.g. 202 while a future runs). */
  public void status(int status) {
    this.status = status;
  }
}
