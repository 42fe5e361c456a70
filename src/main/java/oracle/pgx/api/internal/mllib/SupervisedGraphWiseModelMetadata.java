/*
 * Records the vertex input properties and the vertex target property of a supervised GraphWise
 * model, with model type SUPERVISED_GRAPHWISE and the shared training settings.
 */
package oracle.pgx.api.internal.mllib;

import java.util.List;

/**
 * A supervised GraphWise model: learns a vertex property from other vertex properties.
 */
public class SupervisedGraphWiseModelMetadata extends ModelMetadata {

  private List<String> vertexInputPropertyNames;
  private String vertexTargetPropertyName;

  /**
   * Leaves all fields null or zero.
   */
  private SupervisedGraphWiseModelMetadata() {
  }

  public SupervisedGraphWiseModelMetadata(List<String> vertexInputPropertyNames, String vertexTargetPropertyName,
      int embeddingDim, int numEpochs, double learningRate) {
    super("SUPERVISED_GRAPHWISE", embeddingDim, numEpochs, learningRate);
    // Kept without copying, so later edits to the caller's list show here.
    this.vertexInputPropertyNames = vertexInputPropertyNames;
    this.vertexTargetPropertyName = vertexTargetPropertyName;
  }

  public List<String> getVertexInputPropertyNames() {
    return vertexInputPropertyNames;
  }

  public String getVertexTargetPropertyName() {
    return vertexTargetPropertyName;
  }
}
