/*
 * Records the vertex input properties of an unsupervised GraphWise model, with model type
 * UNSUPERVISED_GRAPHWISE and the shared training settings.
 */
package oracle.pgx.api.internal.mllib;

import java.util.List;

/**
 * An unsupervised GraphWise model: embeds vertices from their properties, without labels.
 */
public class UnsupervisedGraphWiseModelMetadata extends ModelMetadata {

  private List<String> vertexInputPropertyNames;

  /**
   * Leaves all fields null or zero.
   */
  private UnsupervisedGraphWiseModelMetadata() {
  }

  public UnsupervisedGraphWiseModelMetadata(List<String> vertexInputPropertyNames, int embeddingDim, int numEpochs,
      double learningRate) {
    super("UNSUPERVISED_GRAPHWISE", embeddingDim, numEpochs, learningRate);
    // The list is kept without copying, and null is accepted.
    this.vertexInputPropertyNames = vertexInputPropertyNames;
  }

  public List<String> getVertexInputPropertyNames() {
    return vertexInputPropertyNames;
  }
}
