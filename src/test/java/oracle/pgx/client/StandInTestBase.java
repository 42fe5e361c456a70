package oracle.pgx.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.ExecutionException;

import oracle.pgx.api.ClientApiProvider;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.common.NotFoundException;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.standin.StandInServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;

/**
 * Starts a stand-in server on a free port for each test, connects a Core to it as a caller does
 * and opens a session.
 */
abstract class StandInTestBase {

  protected StandInServer server;
  protected ClientConfig config;
  protected Core core;
  protected SessionContext session;

  /** How long the stand-in's futures take; tests of polling and cancelling want some. */
  protected long latencyMillis() {
    return 0;
  }

  /** Settings a test class wants before the Core is created, such as small batch or page sizes. */
  protected void configure(ClientConfig config) {
  }

  @BeforeEach
  void connect() throws Exception {
    server = new StandInServer(0, latencyMillis());
    server.start();
    config = new ClientConfig(server.getBaseUrl() + "/");
    config.setRemoteFuturePendingRetryInterval(10);
    configure(config);
    core = new ClientApiProvider().createCore(config, new PgxRealmClient("token-of-test")).get();
    session = core.createSession("test", null, null, null).get();
  }

  @AfterEach
  void disconnect() {
    server.stop();
  }

  /** The call's future fails with the NotFoundException the stand-in answered. */
  protected static void assertNotFound(Executable call) {
    assertInstanceOf(NotFoundException.class, assertThrows(ExecutionException.class, call).getCause());
  }
}
