package oracle.pgx.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.ClientApiProvider;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.EntityProviderConfig;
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

  /** Builds a frame of the given columns (name, type, values, ...) from rows uploaded in batches. */
  protected FrameMetaData frame(String name, Object... columns) throws Exception {
    LinkedHashMap<String, PropertyType> types = new LinkedHashMap<>();
    Map<String, Iterable<?>> data = new LinkedHashMap<>();
    for (int i = 0; i < columns.length; i += 3) {
      types.put((String) columns[i], (PropertyType) columns[i + 1]);
      data.put((String) columns[i], (List<?>) columns[i + 2]);
    }
    PgxId builder = core.createFrameBuilder(session, new EntityProviderConfig(name, "rows", null, types)).get();
    core.addRowsToFrameBuilder(session, builder, data).get();
    FrameMetaData frame = core.buildFrame(session, builder, name).get();
    core.destroyFrameBuilder(session, builder).get();
    return frame;
  }

  /** The call's future fails with the NotFoundException the stand-in answered. */
  protected static void assertNotFound(Executable call) {
    assertInstanceOf(NotFoundException.class, assertThrows(ExecutionException.class, call).getCause());
  }
}
