// Part of the stand-in for the graph server (see StandInServer); not the real engine.
package oracle.pgx.standin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One submitted operation: its result or exception, computed at submission and shown as complete
 * once the server's latency has passed, unless it was cancelled before.
 */
final class StandInFuture {

  static final long INTERVAL_TO_POLL = 10;

  final String id;
  final String operation;
  final Object result;
  final Exception error;
  private final long submittedAt;
  private final long readyAt;
  private boolean aborted;

  StandInFuture(String id, String operation, Object result, Exception error, long latencyMillis) {
    this.id = id;
    this.operation = operation;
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

  synchronized String progress() {
    if (aborted) {
      return "ABORTED";
    }
    if (!isDone()) {
      return "RUNNING";
    }
    return error == null ? "SUCCEEDED" : "FAILED";
  }

  /** The AsyncStatus JSON. */
  Map<String, Object> status() {
    Map<String, Object> status = new LinkedHashMap<>();
    status.put("id", id);
    status.put("progress", progress());
    status.put("completed", isDone());
    status.put("intervalToPoll", INTERVAL_TO_POLL);
    return status;
  }

  /** The share of the latency that has passed, from 0 to 1. */
  double fraction() {
    long total = readyAt - submittedAt;
    return isDone() || total <= 0 ? 1.0 : Math.min(1.0, (System.currentTimeMillis() - submittedAt) / (double) total);
  }
}
