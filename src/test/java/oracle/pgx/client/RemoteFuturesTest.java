/*
 * Checks remote futures against a server from StandInTestBase that holds each result back for 300
 * ms, so futures are still pending when the tests act on them. The tests cover waiting in every
 * interaction mode, errors arriving as the named exception, progress and cancellation, and a
 * status poll answered first with 202 and then with a status. The last two tests build
 * PgxRemoteFuture directly, one against a custom status route and one with a closed HTTP client.
 */
package oracle.pgx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.pgx.api.MalformedQueryException;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;
import oracle.pgx.common.AsyncStatus;
import oracle.pgx.config.InteractionMode;

import org.apache.http.client.fluent.Executor;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.api.Test;

/**
 * Results that the stand-in holds back for a while, awaited, watched and cancelled.
 */
class RemoteFuturesTest extends StandInTestBase {

  @Override
  protected long latencyMillis() {
    // This delay keeps each result pending long enough to be watched or cancelled.
    return 300;
  }

  @ParameterizedTest
  @EnumSource(InteractionMode.class)
  void awaitsAPendingResultInEitherMode(InteractionMode mode) throws Exception {
    // The mode is set before any call, so every request in this run uses it.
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
    // Because of the latency, this update is still pending when it is cancelled.
    PgxFuture<Void> update = core.updateExecutionEnvironment(session, PoolType.IO_POOL,
        ExecutionEnvironmentField.WEIGHT, 5);
    PgxRemoteFuture<Void> remote = (PgxRemoteFuture<Void>) update;

    // Progress is reported out of 100 steps.
    assertEquals(100, remote.getProgress().getTotalSteps());
    assertTrue(remote.cancel(true));
    assertTrue(remote.isCancelled());

    PgxRemoteFuture<Void> done = (PgxRemoteFuture<Void>) core.updateExecutionEnvironment(session,
        PoolType.IO_POOL, ExecutionEnvironmentField.WEIGHT, 6);
    done.get();
    // A future that has already completed cannot be cancelled and does not report itself as
    // cancelled.
    assertFalse(done.cancel(true));
    assertFalse(done.isCancelled());
  }

  @Test
  void isCancelledAsksOnceMoreAfterAPendingReply() throws Exception {
    AtomicInteger polls = new AtomicInteger();
    // The first status request gets a bare 202 with no body, and every later one gets a RUNNING
    // status that is not cancelled.
    server.direct("/pending/status", "GET", req -> {
      if (polls.getAndIncrement() == 0) {
        req.status(202);
        return null;
      }
      return new AsyncStatus("pending", AsyncStatus.Progress.RUNNING, false, 10);
    });
    PgxRemoteFuture<Void> future = new PgxRemoteFuture<>(Executor.newInstance(), ForkJoinPool.commonPool(), "token",
        URI.create(server.getBaseUrl() + "/pending/"), "pending", null, 10, false, InteractionMode.BLOCKING);

    // The timeout ends the test if isCancelled keeps polling.
    assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(5), future::isCancelled));
    // Two polls: the 202 reply, then the status that answers the question.
    assertEquals(2, polls.get());
  }

  @Test
  void failsWhenTheRequestCannotBeSent() throws Exception {
    CloseableHttpClient closed = HttpClients.createDefault();
    // The client is closed before use, so every request made through it fails to be sent.
    closed.close();
    PgxRemoteFuture<Void> future = new PgxRemoteFuture<>(Executor.newInstance(closed), ForkJoinPool.commonPool(),
        "token", URI.create(server.getBaseUrl() + "/core/v1/futures/x-future-id/"), "none", null, 10, true,
        InteractionMode.BLOCKING);

    // The timeout bounds the wait, and the send failure surfaces as an IllegalStateException
    // cause.
    ExecutionException failure = assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS));
    assertInstanceOf(IllegalStateException.class, failure.getCause());
  }
}
