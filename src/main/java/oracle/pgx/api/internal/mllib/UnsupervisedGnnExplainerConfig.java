/*
 * Immutable holder of the explainer settings for an unsupervised GraphWise inference: the same
 * three settings as SupervisedGnnExplainerConfig, plus a cluster count and a sample count.
 */
package oracle.pgx.api.internal.mllib;

/**
 * Settings for explaining an unsupervised GraphWise inference.
 */
public class UnsupervisedGnnExplainerConfig {

  private final int numOptimizationSteps;
  private final double learningRate;
  private final boolean marginalize;
  private final int numClusters;
  private final int numSamples;

  /**
   * No value is range-checked, so zero clusters or samples are stored as given.
   */
  public UnsupervisedGnnExplainerConfig(int numOptimizationSteps, double learningRate, boolean marginalize,
      int numClusters, int numSamples) {
    this.numOptimizationSteps = numOptimizationSteps;
    this.learningRate = learningRate;
    this.marginalize = marginalize;
    this.numClusters = numClusters;
    this.numSamples = numSamples;
  }

  public int getNumOptimizationSteps() {
    return numOptimizationSteps;
  }

  public double getLearningRate() {
    return learningRate;
  }

  /**
   * Named getMarginalize rather than isMarginalize, matching the supervised config.
   */
  public boolean getMarginalize() {
    return marginalize;
  }

  public int getNumClusters() {
    return numClusters;
  }

  public int getNumSamples() {
    return numSamples;
  }
}
