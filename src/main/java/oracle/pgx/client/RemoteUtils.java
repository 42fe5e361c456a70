package oracle.pgx.client;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.common.AsyncStatus;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.function.LoggerFunctionalInterface;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Response;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions for the Remote PGX APIs.
 *
 */
public class RemoteUtils {

  /**
   * Exception thrown when the remote PGX server has not returned a result yet but still has a
   * request in progress to the result.
   */
  public static class RequestPendingException extends Exception {
  }


  private static final Logger LOG = LoggerFactory.getLogger(RemoteUtils.class);


  /**
   * Remove a trailing slash from the URL path.
   *
   * @param path
   *          path
   * @return path without trailing slash
   */
  public static String stripTrailingSlash(String path) {
    // Null is returned unchanged. Only one slash is removed, so "a//" becomes "a/".
    if (path != null && path.endsWith("/")) {
      return path.substring(0, path.length() - 1);
    }
    return path;
  }


  /**
   * Returns the response content by logging the content. If the content length exceeds 2500 the
   * content is truncated.
   *
   * @param response
   *          response
   * @return content as string
   * @throws ExecutionException
   *           exception thrown by the executor
   * @throws RequestPendingException
   *           thrown when the request is handled asynchronously
   * @throws IOException
   *           thrown when reading the response fails
   */
  public static String getResponseContent(Response response)
      throws ExecutionException, RequestPendingException, IOException {
    // The default logs at debug level.
    return getResponseContent(response, Logger::debug);
  }

  /**
   * Returns the response content by logging the content with the specified logger. If the content
   * length exceeds 2500 the content is truncated.
   *
   * @param response
   *          response
   * @param logger
   *          logger
   *
   * @return content as string
   * @throws ExecutionException
   *           exception thrown by the executor
   * @throws RequestPendingException
   *           thrown when the request is handled asynchronously
   * @throws IOException
   *           will be thrown when parsing the json fails
   */
  public static String getResponseContent(Response response, LoggerFunctionalInterface logger)
      throws IOException, ExecutionException, RequestPendingException {
    HttpEntity entity = null;
    try {
      HttpResponse httpResponse = response.returnResponse();
      int status = httpResponse.getStatusLine().getStatusCode();
      logger.log(LOG, "received HTTP status {}", status);
      // 202 Accepted means the result is not ready yet. This is checked before the body is read.
      if (status == HttpStatus.SC_ACCEPTED) {
        throw new RequestPendingException();
      }

      entity = httpResponse.getEntity();
      String json = EntityUtils.toString(entity);
      // Gated on this class's debug level even when the given logger logs at another level. For
      // example, a 3000-character body logs only its first 2500 characters.
      if (LOG.isDebugEnabled()) {
        logger.log(LOG, json.length() < 2500 ? json : json.substring(0, 2500));
      }

      // Only 4xx and 5xx are errors. Any other status returns its body as content.
      if (status >= 400) {
        throw parseExceptionalResponse(status, httpResponse, entity, json);
      }

      return json;
    } finally {
      if (entity != null) {
        // Runs after both success and failure, so the entity is consumed even when an error is
        // thrown.
        EntityUtils.consume(entity);
      }
    }
  }

  /**
   * Parse an HTTP response for which the status code indicated an error.
   * <p>
   * The cause is unmarshaled from the JSON body; if the body is not JSON, an {@link IOException}
   * describing the unexpected content type is used instead. Runtime exceptions are thrown directly,
   * any other cause is returned wrapped in an {@link ExecutionException}.
   */
  @SuppressWarnings("checkstyle:csoffbracketlinelen")
  static ExecutionException parseExceptionalResponse(int status, HttpResponse httpResponse, HttpEntity entity,
      String json) throws IOException {
    Throwable cause;
    // A 401 skips content-type inspection. Its cause is a RuntimeException, so it is thrown below
    // rather than returned.
    if (status == HttpStatus.SC_UNAUTHORIZED) {
      cause = new IllegalArgumentException("UNAUTHORIZED_RESPONSE");
    } else {
      ContentType contentType = ContentType.get(entity);
      String mimeType = "unknown";
      if (contentType != null) {
        mimeType = contentType.getMimeType();
      }

      // getMimeType excludes parameters, so "application/json; charset=UTF-8" still matches.
      if (!mimeType.equals(ContentType.APPLICATION_JSON.getMimeType())) {
        LOG.error(ErrorMessages.getMessage("WRONG_CONTENT_TYPE", mimeType, ContentType.APPLICATION_JSON.getMimeType()));
        cause = new IOException(ErrorMessages.getMessage("FAIL_TO_PARSE_CONTENT", httpResponse.getStatusLine(),
            mimeType, ContentType.APPLICATION_JSON.getMimeType()));
      } else {
        cause = Marshalers.EXCEPTION_MARSHALER.unmarshal(json);
      }
    }
    // Runtime causes are thrown here. Checked ones are returned for the caller to throw, as
    // getResponseContent does.
    if (cause instanceof RuntimeException) {
      throw (RuntimeException) cause;
    }
    return new ExecutionException(cause);
  }


  /**
   * Parse the JSON response into an object using an object reader. This is a convenience method to
   * be used when {@link #getResponseContent(Response)} does not need to be called.
   *
   * @param response
   *          response
   * @param marshaler
   *          object mapper
   * @param <T>
   *          the expected return type
   * @return returns the mapped JSON object
   * @throws ExecutionException
   *           execution exception
   * @throws RequestPendingException
   *           pending request
   * @throws IOException
   *           when encountering an IO problem
   */
  public static <T> T parse(Response response, Marshaler<T> marshaler)
      throws IOException, ExecutionException, RequestPendingException {
    String json = getResponseContent(response);
    return marshaler.unmarshal(json);
  }

  /**
   * Parse the JSON response into an AsyncStatus object.
   *
   * @param response
   *          response
   * @return returns the mapped JSON object
   * @throws ExecutionException
   *           thrown when the executor threw an exception
   * @throws RequestPendingException
   *           thrown when there is already an request running for this future
   * @throws IOException
   *           is thrown when the content returned could not be parsed
   */
  public static AsyncStatus parseAsyncStatus(Response response)
      throws IOException, ExecutionException, RequestPendingException {
    // Status polling logs at trace level to keep repeated polls out of debug output.
    String json = getResponseContent(response, Logger::trace);
    return Marshalers.ASYNC_STATUS_MARSHALER.unmarshal(json);
  }


  /**
   * Constructs an HTTP executor.
   *
   * @param client
   *          client
   * @param baseUrl
   *          base URL
   * @param sessionContext
   *          session context
   * @param clientStickyCookie
   *          client sticky cookie
   * @return new executor
   */
  public static Executor newHttpExecutor(HttpClient client, String baseUrl, SessionContext sessionContext,
      String csrfToken, Cookie clientStickyCookie) {
    // Every request through this executor sends the cookies from this store.
    return Executor.newInstance(client).use(createCookieStore(baseUrl, sessionContext, csrfToken, clientStickyCookie));
  }


  /**
   * Creates a new cookie store that contains the session ID, sticky session, CSRF token and client
   * sticky cookies that are given.
   *
   * @param baseUrl
   *          URL that determines the domain of the cookies in the cookie store
   * @param sessionContext
   *          session context
   * @param clientStickyCookie
   *          client sticky cookie
   *
   * @return new cookie store
   */
  public static CookieStore createCookieStore(String baseUrl, SessionContext sessionContext, String csrfToken,
      Cookie clientStickyCookie) {
    CookieStore cookieStore = new BasicCookieStore();

    // The sticky session cookie is added only together with a session id.
    if (sessionContext != null && sessionContext.getSessionId() != null) {
      String sessionId = sessionContext.getSessionId();
      LOG.debug("create session cookie");
      Cookie sessionCookie = createCookie(baseUrl, "SID", sessionId);
      cookieStore.addCookie(sessionCookie);

      addStickySessionCookie(baseUrl, sessionContext, cookieStore);

    }

    if (csrfToken != null) {
      LOG.debug("create csrf token cookie");
      Cookie tokenCookie = createCookie(baseUrl, "_csrf_token", csrfToken);
      cookieStore.addCookie(tokenCookie);
    }

    if (clientStickyCookie != null) {
      LOG.debug("create client sticky cookie (value = {})", clientStickyCookie.getValue());
      // Added as given, so its own domain is kept rather than derived from baseUrl.
      cookieStore.addCookie(clientStickyCookie);
    }

    return cookieStore;
  }

  private static void addStickySessionCookie(String baseUrl, SessionContext sessionContext, CookieStore cookieStore) {
    String cookieValue = sessionContext.getStickyCookieValue();
    if (cookieValue != null) {
      LOG.debug("create sticky cookie");
      Cookie stickyCookie = createCookie(baseUrl, "PGX_SESSION_STICKY_COOKIE", cookieValue);
      cookieStore.addCookie(stickyCookie);
    } else {
      LOG.debug("no value for the sticky cookie given");
    }
  }


  public static Optional<Cookie> findCookie(String cookieName, CookieStore cookieStore) {
    // If several cookies share the name, which one is returned is unspecified.
    return cookieStore.getCookies().stream()
        .filter(c -> Objects.equals(c.getName(), cookieName))
        .findAny();
  }

  /**
   * Creates an HTTP cookie with domain set.
   *
   * @param baseUrl
   *          baseUrl
   * @param name
   *          name
   * @param value
   *          value
   * @return new cookie
   */
  public static Cookie createCookie(String baseUrl, String name, String value) {
    // These checks run only with assertions enabled.
    assert baseUrl != null;
    assert name != null;
    assert value != null;

    BasicClientCookie cookie = new BasicClientCookie(name, value);
    try {
      String host = new URL(baseUrl).getHost();
      if (Strings.isNullOrEmpty(host)) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("PARAMETER_IS_REQUIRED", "domain"));
      }
      cookie.setDomain(host);
      return cookie;
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("cannot set domain of cookie", e);
    }
  }

  static RemoteResponse buildRemoteResponse(HttpResponse httpResponse, URI remoteFutureLocation) {
    // Location is only checked for presence. The stored location is the caller's argument, not the
    // header value.
    if (httpResponse.getFirstHeader(HttpHeaders.LOCATION) == null) {
      throw new IllegalArgumentException(
          ErrorMessages.getMessage("COULD_NOT_RETRIEVE_HTTP_HEADER", HttpHeaders.LOCATION));
    }

    if (httpResponse.getFirstHeader("x-future-id") == null) {
      throw new IllegalArgumentException(
          ErrorMessages.getMessage("COULD_NOT_RETRIEVE_HTTP_HEADER", "x-future-id"));
    }

    String futureUuid = httpResponse.getFirstHeader("x-future-id").getValue();
    return new RemoteResponse(remoteFutureLocation, futureUuid);
  }

  /**
   * Returns a {@link PgxFuture} that will be completed with the return value of the provided
   * {@link PgxRemoteRequest}, that will be performed asynchronously on the provided
   * {@link ExecutorService}.
   *
   * @param executorService
   *          executor service
   * @param request
   *          request
   *
   * @return pgx future
   */
  public static <T> PgxFuture<T> asyncRequest(ExecutorService executorService,
      PgxRemoteRequest<T> request) {
    // Returned at once and completed later on the executor's thread.
    PgxFuture<T> promise = new PgxFuture<>();
    executorService.execute(() -> {
      try {
        T result = request.request();
        promise.complete(result);
      } catch (ExecutionException e) {
        // complete with the underlying cause rather than the wrapping ExecutionException
        promise.completeExceptionally(e.getCause());
      } catch (InterruptedException e) {
        // Restores the interrupt flag that catching the exception cleared.
        Thread.currentThread().interrupt();
        promise.completeExceptionally(e);
      } catch (Throwable e) {
        promise.completeExceptionally(e);
      }
    });
    return promise;
  }

}
