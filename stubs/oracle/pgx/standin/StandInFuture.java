// Part of the stand-in for the graph server (see StandInServer); not the real engine.
package oracle.pgx.standin;

import oracle.pgx.api.FutureProgress;
import oracle.pgx.common.AsyncStatus;

/**
 * One submitted operation: its result or exception, computed at submission and shown as complete
 * once the server's latency has passed, unless it was cancelled before.
 */
final class StandInFuture {

  static final long INTERVAL_TO_POLL = 10;

  final String id;
  final Object result;
  final Exception error;
  private final long submittedAt;
  private final long readyAt;
  private boolean aborted;

  StandInFuture(String id, Object result, Exception error, long latencyMillis) {
    this.id = id;
    this.result = result;
    this.error = error;
    this.submittedAt = System.currentTimeMillis();
    this.readyAt = submittedAt + latencyMillis;
  }

  synchronized boolean isAborted() {
    return aborted;
  }

  synchronized boolean isDone() {
    return aborted || System.currentTimeMillis() >= readyAt;
  }

  /** Marks a running future aborted; false if it had already completed. */
  synchronized boolean cancel() {
    if (isDone()) {
      return false;
    }
    aborted = true;
    return true;
  }

  synchronized AsyncStatus.Progress progress() {
    if (aborted) {
      return AsyncStatus.Progress.ABORTED;
    }
    if (!isDone()) {
      return AsyncStatus.Progress.RUNNING;
    }
    return error == null ? AsyncStatus.Progress.SUCCEEDED : AsyncStatus.Progress.FAILED;
  }

  AsyncStatus status() {
    return new AsyncStatus(id, progress(), isDone(), INTERVAL_TO_POLL);
  }

  /** Steps done out of 100, by the share of the latency that has passed. */
  FutureProgress futureProgress() {
    long total = readyAt - submittedAt;
    long elapsed = System.currentTimeMillis() - submittedAt;
    long done = isDone() || total <= 0 ? 100 : Math.min(100, elapsed * 100 / total);
    return new FutureProgress(done, 100);
  }
}
