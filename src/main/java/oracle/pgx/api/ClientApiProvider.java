/*
 * Builds the remote control and core objects by assembling a pooled HTTP client and then
 * asynchronously checking server API compatibility and fetching a CSRF token. createControl and
 * createCore both go through createClientContext. createClientContext builds the client and
 * resolves an instance sticky cookie on the caller's thread. It then chains versionCheck and
 * getCsrfToken on one shared daemon thread pool and wraps the results in a ClientContext. When a
 * sticky cookie exists, it is attached to both the version request and the token request.
 */
package oracle.pgx.api;

import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import oracle.pgx.api.admin.Control;
import oracle.pgx.api.internal.ApiProvider;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.api.internal.ProxyServer;
import oracle.pgx.client.PgxRemoteRequest;
import oracle.pgx.client.RemoteControlImpl;
import oracle.pgx.client.RemoteCoreImpl;
import oracle.pgx.client.RemoteUtils;
import oracle.pgx.common.VersionInfo;
import oracle.pgx.common.marshalers.GenericMarshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.util.CcTrace;
import oracle.pgx.common.util.DaemonThreadFactory;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.Versions;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.StaticConfig;
import oracle.pgx.realm.client.RealmClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLInitializationException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider for access to the different PGX API components from the PGX client.
 *
 */
public class ClientApiProvider implements ApiProvider {

  private static final Logger LOG = LoggerFactory.getLogger(ClientApiProvider.class);

  // Initialization on demand holder idiom
  private static class ClientExecutorServiceHolder {
    /**
     * The pool is built only when the holder class is first touched, and every client context in
     * the JVM then shares it; its threads come from a daemon thread factory.
     */
    public static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool(
        new DaemonThreadFactory("pgx-client-thread"));
  }

  /**
   * Creates a PGX control instance from the private client API. If run on java 7
   * and the \"https.protocols\" property is not set in Java, it sets it to the TLS
   * version of the client configuration.
   *
   * @param config
   *          client configuration
   * @param realmClient
   *          pgx realm client
   * @return future of the Control instance
   */
  @Override
  public PgxFuture<Control> createControl(ClientConfig config, RealmClient realmClient) {
    // Only a runtime whose version string starts with "1.7." and has no existing value is
    // affected, so an explicitly set protocol list is kept; the change applies to the whole
    // process.
    if (System.getProperty("java.version").startsWith("1.7.") &&
        System.getProperty("https.protocols") == null) {
      System.setProperty("https.protocols", config.getTlsVersion());
    }
    // The future completes only after both the version check and the CSRF token fetch succeed; a
    // failure in either leaves it exceptional, and no control object or tracing wrapper is built.
    return createClientContext(config, realmClient)
        .thenApply(RemoteControlImpl::new)
        .thenApply(CcTrace.enableControlTracingIfConfigured(config));
  }

  /**
   * @see ApiProvider#createCore(ClientConfig, RealmClient)
   */
  @Override
  public PgxFuture<Core> createCore(ClientConfig config, RealmClient realmClient) {
    // Same pipeline as createControl, but it wraps the context in a core implementation and never
    // touches the https.protocols property.
    return createClientContext(config, realmClient)
        .thenApply(RemoteCoreImpl::new)
        .thenApply(CcTrace.enableCoreTracingIfConfigured(config));
  }

  @Override
  public ProxyServer createProxyServer() {
    // Always throws, whatever the state of the provider.
    throw new UnsupportedOperationException("ClientApiProvider does not support the creation of ProxyServer");
  }

  /**
   * Creates the client context, including an http client that, unless the base URL carries user info, sends an auth
   * header taking the access token from the realm client. The context uses the executor service shared per jvm.
   */
  private static final PgxFuture<ClientContext> createClientContext(ClientConfig config, RealmClient realmClient) {
    // The socket read timeout reuses the remote future timeout, so any single blocking read that
    // waits longer fails with a socket timeout.
    HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
        .setConnectionManager(createConnectionManager())
        .setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(config.getRemoteFutureTimeout()).build());

    try {
      if (!urlContainsUsernamePassword(config.getCleanedBaseUrl())) {
        // configure client to check bearer token in order to decide whether to add
        // Authorization: Bearer <token> header
        MutableAuthHeader mutableAuthHeader = new MutableAuthHeader(realmClient::getToken);
        httpClientBuilder.setDefaultHeaders(Collections.singleton(mutableAuthHeader));
      }
    } catch (MalformedURLException e) {
      // A malformed base URL fails the returned future instead of throwing, so callers see it only
      // when they wait on the future.
      return PgxFuture.exceptionallyCompletedFuture(new IllegalArgumentException(
          ErrorMessages.getMessage("INVALID_URL_SYNTAX", config.getCleanedBaseUrl()), e));
    }

    // limit connections per route
    httpClientBuilder.setMaxConnPerRoute(config.getMaxClientHttpConnections());
    // and in total
    httpClientBuilder.setMaxConnTotal(config.getMaxClientHttpConnections());
    // Has an effect only outside release builds.
    setProxy(config, httpClientBuilder);
    HttpClient httpClient = httpClientBuilder.build();
    // Runs synchronously and may issue a blocking /isRunning request before any future is
    // returned; an IO failure there escapes as an unchecked exception instead of failing the
    // future.
    Cookie instanceStickyCookie = getInstanceStickyCookie(realmClient, config, httpClient);
    // The token request starts only after versionCheck completes normally, so an incompatible
    // server stops the chain before any token is fetched.
    return versionCheck(config, httpClient, instanceStickyCookie)
        .thenCompose(arg -> {
          return getCsrfToken(config, httpClient, instanceStickyCookie);
        })
        .thenApply(csrfToken -> {
          return new ClientContext(config, httpClient, ClientExecutorServiceHolder.EXECUTOR_SERVICE, csrfToken,
              instanceStickyCookie);
        });
  }

  /**
   * A cookie already held by the realm client wins; otherwise only a PgxRealmClient triggers a
   * server request, and its result, which may be null, is stored back on that client.
   */
  private static Cookie getInstanceStickyCookie(RealmClient realmClient, ClientConfig config,
      HttpClient httpClient) {
    Cookie cookie = realmClient.getPgxInstanceStickyCookie();
    if (cookie != null) {
      return cookie;
    }

    if (!(realmClient instanceof PgxRealmClient)) {
      return null;
    }

    cookie = getPgxInstanceStickyCookie(config, httpClient);
    ((PgxRealmClient)realmClient).setInstanceStickyCookie(cookie);
    return cookie;
  }

  // Requests /isRunning and reads the PGX_INSTANCE_STICKY_COOKIE cookie set by the server, if any
  private static Cookie getPgxInstanceStickyCookie(ClientConfig config, HttpClient httpClient) {
    String isRunningUrl = config.getCleanedBaseUrl() + "/isRunning";
    // A fresh store captures exactly the cookies set by this one response.
    CookieStore cookieStore = new BasicCookieStore();
    try {
      HttpResponse response = Executor
          .newInstance(httpClient)
          .use(cookieStore)
          .execute(Request.Get(isRunningUrl))
          .returnResponse();

      // Consuming the entity releases the pooled connection; only the response cookies are used.
      EntityUtils.consume(response.getEntity());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }

    // The first cookie with the exact name PGX_INSTANCE_STICKY_COOKIE is returned, and null means
    // the server set none.
    for (Cookie cookie : cookieStore.getCookies()) {
      if (cookie.getName().equals("PGX_INSTANCE_STICKY_COOKIE")) {
        LOG.debug("reading client sticky cookie {} from request", cookie.getValue());
        return cookie;
      }
    }
    return null;
  }

  private static boolean urlContainsUsernamePassword(String baseUrl) throws MalformedURLException {
      return new URL(baseUrl).getUserInfo() != null;
  }

  private static void setProxy(ClientConfig config, HttpClientBuilder httpClientBuilder) {
    if (StaticConfig.get().isRelease()) {
      return;
    }
    // For Pen-testing, allow setting of Zaproxy as Http proxy
    if (System.getenv("ZAP_HTTP_PROXY") != null) {
      URI httpProxy = URI.create(System.getenv("ZAP_HTTP_PROXY"));
      HttpHost httpHost = new HttpHost(httpProxy.getHost(), httpProxy.getPort(), httpProxy.getScheme());
      LOG.info("setting up zap http proxy: {}", httpProxy);
      httpClientBuilder.setProxy(httpHost);
    }
  }

  /**
   * The system SSL factory is tried first. If it fails to initialize, a TLS context with the
   * default key and trust managers is tried. If that also fails, factory stays null and https
   * falls back to the library's default SSL factory.
   */
  private static final HttpClientConnectionManager createConnectionManager() {
    SSLConnectionSocketFactory factory = null;
    try {
      factory = SSLConnectionSocketFactory.getSystemSocketFactory();
    } catch (SSLInitializationException ex) {
      try {
        SSLContext sslcontext = SSLContext.getInstance("TLS");
        sslcontext.init(null, null, null);
        factory = new SSLConnectionSocketFactory(sslcontext);
      } catch (SecurityException | KeyManagementException | NoSuchAlgorithmException e) {
      }
    }
    // Plain sockets serve http, and the chosen SSL factory serves https.
    Registry<ConnectionSocketFactory> sfr = RegistryBuilder.<ConnectionSocketFactory>create()
        .register("http", PlainConnectionSocketFactory.getSocketFactory())
        .register("https", factory != null ? factory : SSLConnectionSocketFactory.getSocketFactory())
        .build();
    return new PoolingHttpClientConnectionManager(sfr);
  }

  /**
   * Runs on the shared pool. Only an incompatible pair of API versions fails the future, while
   * versions that differ but are still compatible just log a warning. That comparison ignores case
   * and is skipped when either version is null.
   */
  private static PgxFuture<Void> versionCheck(ClientConfig config, HttpClient httpClient, Cookie clientStickyCookie) {
    return asyncRequest(() -> {
      VersionInfo clientVersionInfo = VersionInfo.getInstance("PGX_CLIENT");
      String clientApiVersion = clientVersionInfo.getApiVersion();
      VersionInfo serverVersionInfo = getServerVersionInfo(config, httpClient, clientStickyCookie);
      String serverApiVersion = serverVersionInfo.getApiVersion();

      if (!Versions.isCompatible(clientApiVersion, serverApiVersion,
          StaticConfig.get().isEnablePluginVersionChecks())) {
        throw new IllegalArgumentException(
            ErrorMessages.getMessage("VERSION_MISMATCH_SERVER", serverApiVersion, clientApiVersion));
      }
      if (clientApiVersion != null && serverApiVersion != null && !clientApiVersion.equalsIgnoreCase(serverApiVersion)) {
        LOG.warn("detected version mismatch between client (" + clientApiVersion + ") and server (" + serverApiVersion +
            ") api versions");
      }
      return null;
    });
  }

  private static VersionInfo getServerVersionInfo(ClientConfig config, HttpClient httpClient, Cookie clientStickyCookie)
      throws RemoteUtils.RequestPendingException, IOException {
    String versionUrl = config.getCleanedBaseUrl() + "/version?extendedInfo=true";
    LOG.debug("checking server version from {}", versionUrl);

    // The sticky cookie, when present, goes in a fresh store so this request carries only that
    // cookie.
    Executor executor = Executor.newInstance(httpClient);
    if (clientStickyCookie != null) {
      CookieStore cookieStore = new BasicCookieStore();
      cookieStore.addCookie(clientStickyCookie);
      executor.use(cookieStore);
    }

    Response response = executor.execute(Request.Get(versionUrl));

    HttpResponse httpResponse = response.returnResponse();
    HttpEntity entity = httpResponse.getEntity();
    // The body is read before the status is checked, so each error message below can include the
    // raw response text.
    String json = EntityUtils.toString(entity);
    ContentType contentType = ContentType.get(entity);
    int status = httpResponse.getStatusLine().getStatusCode();
    // 202 Accepted: the request is still pending
    if (status == HttpStatus.SC_ACCEPTED) {
      // A 202 surfaces as RequestPendingException, which marks the request as still pending rather
      // than failed.
      throw new RemoteUtils.RequestPendingException();
    }
    if (status != HttpStatus.SC_OK) {
      throw new IllegalStateException(
          ErrorMessages.getMessage("FAILED_TO_CONNECT_WRONG_STATUS", config.getCleanedBaseUrl(), status, json));
    }

    // Only the mime type is compared, so "application/json; charset=UTF-8" passes, while a missing
    // content type fails.
    if (contentType == null || !contentType.getMimeType().equals(ContentType.APPLICATION_JSON.getMimeType())) {
      throw new IllegalStateException(
          ErrorMessages.getMessage("FAILED_TO_CONNECT_WRONG_CONTENT_TYPE", config.getCleanedBaseUrl(), contentType,
              json));
    }

    try {
      GenericMarshaler<VersionInfo> marshaler = new GenericMarshaler<>(VersionInfo.class);
      return marshaler.unmarshal(json);
    } catch (JsonParseException e) {
      throw new IllegalStateException(ErrorMessages.getMessage("FAILED_TO_CONNECT", config.getCleanedBaseUrl(), json),
          e);
    }
  }

  private static PgxFuture<String> getCsrfToken(ClientConfig config, HttpClient httpClient,
      Cookie clientStickyCookie) {
    // The token arrives as the _csrf_token cookie, not in the body; the response goes through
    // RemoteUtils.parse with a void marshaler and its content is discarded.
    return asyncRequest(() -> {
      String tokenUrl = config.getCleanedBaseUrl() + "/token";
      LOG.debug("requesting CSRF token from {}", tokenUrl);

      CookieStore cookieStore = new BasicCookieStore();
      if (clientStickyCookie != null) {
        cookieStore.addCookie(clientStickyCookie);
      }

      Executor executor = Executor.newInstance(httpClient).use(cookieStore);
      RemoteUtils.parse(executor.execute(Request.Get(tokenUrl)), Marshalers.VOID_MARSHALER);
      for (Cookie cookie : cookieStore.getCookies()) {
        if (cookie.getName().equals("_csrf_token")) {
          return cookie.getValue();
        }
      }
      // A response without the cookie fails the future, and with it the whole context creation.
      throw new IllegalStateException("server did not set CSRF cookie");
    });
  }

  private static <T> PgxFuture<T> asyncRequest(PgxRemoteRequest<T> request) {
    // Every async request from this provider runs on the single lazily created daemon pool.
    return RemoteUtils.asyncRequest(ClientExecutorServiceHolder.EXECUTOR_SERVICE, request);
  }
}
