/*
 * Checks how the client connects and keeps sessions: the bearer token and sticky cookies it sends,
 * call tracing, the failures raised at connect time and on later calls, and what a session holds
 * until it is destroyed. After each call the tests read the test server's record of the last
 * request's headers and cookies.
 */
package oracle.pgx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.ClientApiProvider;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.admin.Control;
import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.config.ClientConfig;

import org.junit.jupiter.api.Test;

/**
 * Connect and sessions, against the stand-in.
 */
class ConnectAndSessionsTest extends StandInTestBase {

  @Test
  void connectsWithBearerTokenAndInstanceStickyCookie() throws Exception {
    // The realm client carries the access token that becomes the bearer header.
    PgxRealmClient realmClient = new PgxRealmClient("secret");
    Control control = new ClientApiProvider().createControl(config, realmClient).get();

    assertNotNull(control);
    // Connecting stores the instance sticky cookie the server issued in the realm client, and
    // later requests send it back under PGX_INSTANCE_STICKY_COOKIE.
    assertEquals(server.getInstanceStickyCookie(), realmClient.getPgxInstanceStickyCookie().getValue());
    // The header is the token prefixed with Bearer and a space.
    assertEquals("Bearer secret", server.getLastHeader("Authorization"));
    assertEquals(server.getInstanceStickyCookie(), server.getLastCookies().get("PGX_INSTANCE_STICKY_COOKIE"));
    // Creating a proxy server is refused outright rather than through a future.
    assertThrows(UnsupportedOperationException.class, () -> new ClientApiProvider().createProxyServer());
  }

  @Test
  void tracesCallsOnlyWhenConfigured() throws Exception {
    // Without tracing the core is a plain RemoteCoreImpl; with cctrace enabled createCore returns
    // a java.lang.reflect.Proxy wrapper that still completes real calls.
    assertInstanceOf(RemoteCoreImpl.class, core);
    config.setEnableCctrace(true);
    Core traced = new ClientApiProvider().createCore(config, new PgxRealmClient("t")).get();

    assertTrue(Proxy.isProxyClass(traced.getClass()));
    assertNotNull(traced.createSession("traced", null, null, null).get().getSessionId());
  }

  @Test
  void refusesWhatCannotBeConnected() {
    // An API version of 99.0.0 makes createCore fail; the future wraps an
    // IllegalArgumentException.
    server.setApiVersion("99.0.0");
    ExecutionException mismatch = assertThrows(ExecutionException.class,
        () -> new ClientApiProvider().createCore(config, new PgxRealmClient("t")).get());
    assertInstanceOf(IllegalArgumentException.class, mismatch.getCause());

    // Restoring version 3.1.0 isolates the next failure to the missing CSRF cookie.
    server.setApiVersion("3.1.0");
    server.setIssueCsrfToken(false);
    ExecutionException noCsrf = assertThrows(ExecutionException.class,
        () -> new ClientApiProvider().createCore(config, new PgxRealmClient("t")).get());
    assertEquals("server did not set CSRF cookie", noCsrf.getCause().getMessage());

    // An unauthorized answer on an existing core surfaces as a failure with message
    // UNAUTHORIZED_RESPONSE.
    server.setUnauthorized(true);
    ExecutionException unauthorized = assertThrows(ExecutionException.class, () -> core.getExecutionEnvironment(session,
        PoolType.IO_POOL, ExecutionEnvironmentField.WEIGHT).get());
    assertEquals("UNAUTHORIZED_RESPONSE", unauthorized.getCause().getMessage());
  }

  @Test
  void sendsNoBearerHeaderWhenTheUrlCarriesUserInfo() throws Exception {
    // Credentials in the URL take the place of the token, so no Authorization header is sent.
    ClientConfig withUser = new ClientConfig(server.getBaseUrl().replace("://", "://user:pw@"));
    new ClientApiProvider().createCore(withUser, new PgxRealmClient("secret")).get();

    assertNull(server.getLastHeader("Authorization"));
  }

  @Test
  void sessionKeepsItsExecutionEnvironmentUntilDestroyed() throws Exception {
    // A value set on a session pool is returned by the next read, and each request carries the
    // session id as SID plus a _csrf_token cookie.
    core.updateExecutionEnvironment(session, PoolType.ANALYSIS_POOL, ExecutionEnvironmentField.NUM_THREADS, 3).get();

    assertEquals(3, core.getExecutionEnvironment(session, PoolType.ANALYSIS_POOL,
        ExecutionEnvironmentField.NUM_THREADS).get());
    assertEquals(session.getSessionId(), server.getLastCookies().get("SID"));
    assertNotNull(server.getLastCookies().get("_csrf_token"));

    // After the session is destroyed, reading its environment ends in not-found.
    core.destroySession(session).get();
    assertNotFound(() -> core.getExecutionEnvironment(session, PoolType.ANALYSIS_POOL,
        ExecutionEnvironmentField.NUM_THREADS).get());
  }

  @Test
  void stickySessionTakesTwoRoundsAndSendsItsCookie() throws Exception {
    // With sticky sessions on, the new session holds a sticky cookie value, sent on its later
    // requests as PGX_SESSION_STICKY_COOKIE next to SID.
    server.setStickySessions(true);
    SessionContext sticky = core.createSession("sticky", 10L, 20L, null).get();

    assertNotNull(sticky.getStickyCookieValue());
    core.getExecutionEnvironment(sticky, PoolType.IO_POOL, ExecutionEnvironmentField.WEIGHT).get();
    assertEquals(sticky.getStickyCookieValue(), server.getLastCookies().get("PGX_SESSION_STICKY_COOKIE"));
    assertEquals(sticky.getSessionId(), server.getLastCookies().get("SID"));
  }
}
