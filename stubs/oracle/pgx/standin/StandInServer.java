// A stand-in for the graph server, for running the library's code end to end: it speaks the
// server's wire protocol and keeps what the client sends in memory. It is not the real engine.
package oracle.pgx.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.VersionInfo;
import oracle.pgx.common.pojo.CreateSessionRequest;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.LinkTemplate;

/**
 * Serves the client's endpoints on 127.0.0.1. Each route is one short handler: an operation route
 * answers 201 with a future (Location, x-future-id) whose value is the handler's result; a direct
 * route answers the handler's result at once (setup, futures, pages).
 */
public class StandInServer {

  /** A route's work: the result to serialize as JSON, or an exception to answer as an error. */
  @FunctionalInterface
  public interface Handler {
    Object handle(Req req) throws Exception;
  }

  private static final class Route {
    final boolean operation;
    final Handler handler;

    Route(boolean operation, Handler handler) {
      this.operation = operation;
      this.handler = handler;
    }
  }

  static final String INSTANCE_STICKY_COOKIE = "PGX_INSTANCE_STICKY_COOKIE";
  static final String SESSION_STICKY_COOKIE = "PGX_SESSION_STICKY_COOKIE";
  static final String CSRF_COOKIE = "_csrf_token";
  static final String SID_COOKIE = "SID";
  static final String EXECUTION_ENVIRONMENT = "/core/v1/executionEnvironment";

  private final HttpServer server;
  private final ExecutorService pool;
  private final long latencyMillis;
  /** The graphs and frames, shared by all sessions. */
  public final Store store = new Store();
  private final Map<String, Route> routes = new ConcurrentHashMap<>();
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final Map<String, StandInFuture> futures = new ConcurrentHashMap<>();
  private final Map<String, List<?>> proxies = new ConcurrentHashMap<>();
  private final String instanceSticky = newId();
  private volatile String apiVersion;
  private volatile boolean stickySessions;
  private volatile boolean unauthorized;
  private volatile boolean issueCsrfToken = true;
  private volatile int requestSizeLimit = Integer.MAX_VALUE;
  private volatile Map<String, List<String>> lastHeaders = Collections.emptyMap();
  private volatile Map<String, String> lastCookies = Collections.emptyMap();

  public StandInServer(int port, long latencyMillis) {
    this.latencyMillis = latencyMillis;
    this.apiVersion = VersionInfo.getInstance("PGX_SERVER").getApiVersion();
    // answers go out at once rather than waiting on the client's delayed acknowledgements
    System.setProperty("sun.net.httpserver.nodelay", "true");
    try {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    pool = Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "stand-in-server");
      thread.setDaemon(true);
      return thread;
    });
    server.setExecutor(pool);
    server.createContext("/", this::serve);
    setupRoutes();
    sessionRoutes();
    futureRoutes("/core/v1/futures/x-future-id/");
    FrameGraphRoutes.register(this);
    EntityRoutes.register(this);
    PgqlRoutes.register(this);
    MutationRoutes.register(this);
    MlRoutes.register(this);
  }

  public static void main(String[] args) throws InterruptedException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    long latency = args.length > 1 ? Long.parseLong(args[1]) : 0;
    StandInServer standIn = new StandInServer(port, latency);
    standIn.start();
    System.out.println(standIn.getBaseUrl());
    Thread.currentThread().join();
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
    pool.shutdownNow();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  // ---- settings and what tests can read ----

  /** The api version /version answers (a different one makes the client's version check fail). */
  public void setApiVersion(String apiVersion) {
    this.apiVersion = apiVersion;
  }

  /** In sticky mode a session create without the session sticky cookie gets only that cookie. */
  public void setStickySessions(boolean stickySessions) {
    this.stickySessions = stickySessions;
  }

  /** When set, every request is answered 401. */
  public void setUnauthorized(boolean unauthorized) {
    this.unauthorized = unauthorized;
  }

  /** When unset, /token sets no CSRF cookie. */
  public void setIssueCsrfToken(boolean issueCsrfToken) {
    this.issueCsrfToken = issueCsrfToken;
  }

  /** Most entries (rows, values, changes) one upload request may carry; more is refused as too large. */
  public void setRequestSizeLimit(int entries) {
    this.requestSizeLimit = entries;
  }

  /** Refuses an upload of more entries than the limit, as the server refuses a request too large. */
  void checkRequestSize(int entries) {
    if (entries > requestSizeLimit) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("REQUEST_TOO_LARGE"));
    }
  }

  /** A header of the last request (names case-insensitive). */
  public String getLastHeader(String name) {
    List<String> values = lastHeaders.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  /** The cookies of the last request. */
  public Map<String, String> getLastCookies() {
    return lastCookies;
  }

  public String getInstanceStickyCookie() {
    return instanceSticky;
  }

  // ---- registration ----

  /** An operation: answered as a future whose value is the handler's result. */
  public void route(LinkTemplate template, String method, Handler handler) {
    route(template.getPath(), method, handler);
  }

  public void route(String path, String method, Handler handler) {
    routes.put(method + " " + path, new Route(true, handler));
  }

  /** A direct route: answered at once with the handler's result and the status it set. */
  public void direct(String path, String method, Handler handler) {
    routes.put(method + " " + path, new Route(false, handler));
  }

  /** A paged GET: {"count", "items"} pages (?start=&size=) of the list the handler gives. */
  public void pages(String path, Handler listSource) {
    direct(path, "GET", req -> {
      List<?> items = (List<?>) listSource.handle(req);
      int start = Math.min(req.query("start", 0), items.size());
      int end = Math.min(items.size(), start + req.query("size", items.size()));
      Map<String, Object> page = new LinkedHashMap<>();
      page.put("count", end - start);
      page.put("items", items.subList(start, end));
      return page;
    });
  }

  /** A paged GET over the list kept under the request's x-proxy-id header. */
  public void pages(String path) {
    pages(path, req -> proxy(req.required("x-proxy-id")));
  }

  /** Keeps a list for paging and returns its proxy id. */
  public String newProxy(List<?> items) {
    String id = newId();
    proxies.put(id, new ArrayList<>(items));
    return id;
  }

  public List<?> proxy(String proxyId) {
    List<?> items = proxies.get(proxyId);
    if (items == null) {
      throw new NotFoundException("proxy not found: " + proxyId);
    }
    return items;
  }

  public void dropProxy(String proxyId) {
    proxies.remove(proxyId);
  }

  // ---- connect ----

  private void setupRoutes() {
    direct("/isRunning", "GET", req -> {
      req.setCookie(INSTANCE_STICKY_COOKIE, instanceSticky);
      return true;
    });
    direct("/version", "GET", req -> new VersionInfo("PGX_SERVER", apiVersion));
    direct("/token", "GET", req -> {
      if (issueCsrfToken) {
        req.setCookie(CSRF_COOKIE, newId());
      }
      return null;
    });
  }

  // ---- sessions and execution environment ----

  private void sessionRoutes() {
    route(LinkTemplate.SESSIONS, "POST", req -> {
      if (stickySessions && req.cookie(SESSION_STICKY_COOKIE) == null) {
        req.setCookie(SESSION_STICKY_COOKIE, newId());
        return null;
      }
      Session session = new Session(newId(), req.body(CreateSessionRequest.class));
      sessions.put(session.id, session);
      req.setCookie(SID_COOKIE, session.id);
      return null;
    });
    route(LinkTemplate.DESTROY_SESSION, "DELETE", req -> {
      sessions.remove(req.session().id);
      return null;
    });
    route(EXECUTION_ENVIRONMENT, "GET", req -> {
      // {"<field>": value}, as ExecutionEnvironmentValueMarshaler reads it; {} (null) if never set
      String field = req.query("field");
      Object value = req.session().executionEnvironment.get(envKey(req.query("poolType"), field));
      return value == null ? Map.of() : Collections.singletonMap(field, value);
    });
    route(EXECUTION_ENVIRONMENT + "/update", "POST", req -> {
      JsonNode body = req.body();
      String key = envKey(body.path("poolType").asText(null), body.path("field").asText(null));
      req.session().executionEnvironment.put(key, body.has("value") ? body.get("value") : NullNode.getInstance());
      return null;
    });
  }

  private static String envKey(String poolType, String field) {
    if (field == null || field.isEmpty()) {
      throw new IllegalArgumentException("field is required");
    }
    return (poolType == null ? "" : poolType) + "/" + field;
  }

  // ---- remote futures ----

  private void futureRoutes(String prefix) {
    direct(prefix + "status", "GET", req -> future(req).status());
    direct(prefix + "value", "GET", req -> {
      StandInFuture future = future(req);
      if (!future.isDone()) {
        req.status(202);
        return null;
      }
      if (future.isAborted()) {
        throw new CancellationException("the future was cancelled");
      }
      if (future.error != null) {
        throw future.error;
      }
      return future.result;
    });
    direct(prefix + "progress", "GET", req -> future(req).futureProgress());
    direct(prefix, "DELETE", req -> future(req).cancel());
  }

  private StandInFuture future(Req req) {
    String id = req.required("x-future-id");
    StandInFuture future = futures.get(id);
    if (future == null) {
      throw new NotFoundException("future not found: " + id);
    }
    return future;
  }

  // ---- dispatch ----

  private void serve(HttpExchange exchange) throws IOException {
    Req req = null;
    try {
      req = read(exchange);
      if (unauthorized) {
        reply(exchange, req, 401, error(new SecurityException("unauthorized")));
        return;
      }
      Route route = routes.get(req.method + " " + req.path);
      if (route == null) {
        throw new NotFoundException("no route for " + req.method + " " + req.path);
      }
      checkCsrf(req);
      String sid = req.cookie(SID_COOKIE);
      req.session = sid == null ? null : sessions.get(sid);
      if (!route.operation) {
        Object result = route.handler.handle(req);
        reply(exchange, req, req.status, result);
        return;
      }
      if (sid != null && req.session == null) {
        throw new NotFoundException("session not found: " + sid);
      }
      submit(exchange, req, route.handler);
    } catch (Exception e) {
      reply(exchange, req, statusOf(e), error(e));
    }
  }

  /** Runs the operation and answers 201 with the future that holds its result or exception. */
  private void submit(HttpExchange exchange, Req req, Handler handler) throws IOException {
    Object result = null;
    Exception failure = null;
    try {
      result = handler.handle(req);
    } catch (Exception e) {
      failure = e;
    }
    String id = newId();
    StandInFuture future = new StandInFuture(id, result, failure, latencyMillis);
    futures.put(id, future);
    exchange.getResponseHeaders().add("Location", getBaseUrl() + "/core/v1/futures/" + id + "/status");
    exchange.getResponseHeaders().add("x-future-id", id);
    reply(exchange, req, 201, future.status());
  }

  private static void checkCsrf(Req req) {
    if (!List.of("POST", "PUT", "PATCH", "DELETE").contains(req.method)) {
      return;
    }
    String token = req.method.equals("DELETE") ? req.query(CSRF_COOKIE) : req.body().path("csrfToken").asText(null);
    if (token == null || !token.equals(req.cookie(CSRF_COOKIE))) {
      throw new SecurityException("CSRF token missing or not matching the " + CSRF_COOKIE + " cookie");
    }
  }

  private Req read(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    byte[] bytes;
    try (InputStream in = exchange.getRequestBody()) {
      bytes = in.readAllBytes();
    }
    String text = new String(bytes, StandardCharsets.UTF_8);
    JsonNode body;
    try {
      body = text.isBlank() ? MissingNode.getInstance() : JsonUtil.readTopLevelJsonToTree(text);
    } catch (IOException e) {
      throw new IllegalArgumentException("the body is not JSON: " + e.getMessage());
    }
    Map<String, String> cookies = new HashMap<>();
    for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
      for (String pair : header.split(";")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          cookies.putIfAbsent(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
      }
    }
    Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    headers.putAll(exchange.getRequestHeaders());
    lastHeaders = Collections.unmodifiableMap(headers);
    lastCookies = Collections.unmodifiableMap(cookies);
    return new Req(method, path, body, exchange.getRequestHeaders(), parseQuery(exchange.getRequestURI().getRawQuery()),
        cookies);
  }

  private static Map<String, List<String>> parseQuery(String rawQuery) {
    Map<String, List<String>> query = new HashMap<>();
    if (rawQuery == null || rawQuery.isEmpty()) {
      return query;
    }
    for (String pair : rawQuery.split("&")) {
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      query.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }
    return query;
  }

  // ---- replies and errors ----

  private static void reply(HttpExchange exchange, Req req, int status, Object body) throws IOException {
    byte[] bytes = JsonUtil.toJson(body).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    if (req != null) {
      req.setCookies.forEach(cookie -> exchange.getResponseHeaders().add("Set-Cookie", cookie));
    }
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The error JSON Marshalers.EXCEPTION_MARSHALER reads: the exception's class name and message. */
  private static Map<String, Object> error(Throwable e) {
    Map<String, Object> error = new LinkedHashMap<>();
    error.put("type", e.getClass().getName());
    error.put("message", e.getMessage());
    return error;
  }

  private static int statusOf(Throwable e) {
    if (e instanceof NotFoundException) {
      return 404;
    }
    if (e instanceof SecurityException) {
      return 403;
    }
    if (e instanceof IllegalArgumentException || e instanceof IllegalStateException
        || e instanceof UnsupportedOperationException || e instanceof CancellationException) {
      return 400;
    }
    return 500;
  }

  static String newId() {
    return UUID.randomUUID().toString();
  }
}
