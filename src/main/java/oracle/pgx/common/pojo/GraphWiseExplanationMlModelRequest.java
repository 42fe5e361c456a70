package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;

/**
 * Explains the inference of a GraphWise model for one vertex.
 */
public class GraphWiseExplanationMlModelRequest extends UnsafeHttpMethodRequest {

  /**
   * Which kind of GraphWise model is explained.
   */
  public enum ModelType {
    SUPERVISED,
    UNSUPERVISED
  }

  public PgxId graphId;
  public IdTypedObject vertex;
  public boolean verticesWrapped;
  public ModelType modelType;
  public float threshold;
  public int numOptimizationSteps;
  public double learningRate;
  public boolean marginalize;
  public int numClusters;
  public int numSamples;
}
