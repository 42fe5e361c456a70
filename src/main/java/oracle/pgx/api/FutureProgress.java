package oracle.pgx.api;

/**
 * How far a server job has got: steps done out of the steps it expects to take.
 */
public class FutureProgress {

  private long completedSteps;
  private long totalSteps;

  private FutureProgress() {
  }

  public FutureProgress(long completedSteps, long totalSteps) {
    this.completedSteps = completedSteps;
    this.totalSteps = totalSteps;
  }

  public long getCompletedSteps() {
    return completedSteps;
  }

  public long getTotalSteps() {
    return totalSteps;
  }
}
