/*
 * Immutable holder of the optimization step count, learning rate and marginalize flag used to
 * explain a supervised GraphWise inference.
 */
package oracle.pgx.api.internal.mllib;

/**
 * Settings for explaining a supervised GraphWise inference.
 */
public class SupervisedGnnExplainerConfig {

  private final int numOptimizationSteps;
  private final double learningRate;
  private final boolean marginalize;

  /**
   * Values are stored without range checks, so zero or negative counts pass through.
   */
  public SupervisedGnnExplainerConfig(int numOptimizationSteps, double learningRate, boolean marginalize) {
    this.numOptimizationSteps = numOptimizationSteps;
    this.learningRate = learningRate;
    this.marginalize = marginalize;
  }

  public int getNumOptimizationSteps() {
    return numOptimizationSteps;
  }

  public double getLearningRate() {
    return learningRate;
  }

  public boolean getMarginalize() {
    return marginalize;
  }
}
