/*
 * Holds the status of a server-side future: its id, progress, completion flag and poll interval.
 * The public constructor stores the Progress as its name, so getProgress returns text such as
 * "RUNNING" that Progress.valueOf turns back into the constant.
 */
package oracle.pgx.common;

/**
 * The state of a server-side future, as its status endpoint reports it.
 */
public class AsyncStatus {

  public enum Progress {
    RUNNING,
    SUCCEEDED,
    FAILED,
    ABORTED
  }

  private String id;
  private String progress;
  private boolean completed;
  private long intervalToPoll;

  private AsyncStatus() {
  }

  public AsyncStatus(String id, Progress progress, boolean completed, long intervalToPoll) {
    this.id = id;
    this.progress = progress.name();
    this.completed = completed;
    this.intervalToPoll = intervalToPoll;
  }

  public String getId() {
    return id;
  }

  public String getProgress() {
    return progress;
  }

  public boolean getCompleted() {
    return completed;
  }

  public long getIntervalToPoll() {
    return intervalToPoll;
  }
}
