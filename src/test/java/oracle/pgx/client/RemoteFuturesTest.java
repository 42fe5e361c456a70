package oracle.pgx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;

import oracle.pgx.api.MalformedQueryException;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;
import oracle.pgx.config.InteractionMode;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.api.Test;

/**
 * J3: results that the stand-in holds back for a while, awaited, watched and cancelled.
 */
class RemoteFuturesTest extends StandInTestBase {

  @Override
  protected long latencyMillis() {
    return 300;
  }

  @ParameterizedTest
  @EnumSource(InteractionMode.class)
  void awaitsAPendingResultInEitherMode(InteractionMode mode) throws Exception {
    config.setClientServerInteractionMode(mode);
    core.updateExecutionEnvironment(session, PoolType.IO_POOL, ExecutionEnvironmentField.PRIORITY, "HIGH").get();

    assertEquals("HIGH", core.getExecutionEnvironment(session, PoolType.IO_POOL,
        ExecutionEnvironmentField.PRIORITY).get());
    // a failure comes back as the exception the server named, a checked one too
    ExecutionException malformed = assertThrows(ExecutionException.class,
        () -> core.queryPgql(session, "MATCH (v)").get());
    assertInstanceOf(MalformedQueryException.class, malformed.getCause());
  }

  @Test
  void reportsProgressAndCancels() throws Exception {
    PgxFuture<Void> update = core.updateExecutionEnvironment(session, PoolType.IO_POOL,
        ExecutionEnvironmentField.WEIGHT, 5);
    PgxRemoteFuture<Void> remote = (PgxRemoteFuture<Void>) update;

    assertEquals(100, remote.getProgress().getTotalSteps());
    assertTrue(remote.cancel(true));
    assertTrue(remote.isCancelled());

    PgxRemoteFuture<Void> done = (PgxRemoteFuture<Void>) core.updateExecutionEnvironment(session,
        PoolType.IO_POOL, ExecutionEnvironmentField.WEIGHT, 6);
    done.get();
    assertFalse(done.cancel(true));
    assertFalse(done.isCancelled());
  }
}
