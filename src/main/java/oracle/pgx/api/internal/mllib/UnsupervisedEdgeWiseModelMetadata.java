/*
 * Records the vertex and edge input properties of an unsupervised EdgeWise model, with model type
 * UNSUPERVISED_EDGEWISE; it has no target property because no labels are learned.
 */
package oracle.pgx.api.internal.mllib;

import java.util.List;

/**
 * An unsupervised EdgeWise model: embeds edges from vertex and edge properties, without labels.
 */
public class UnsupervisedEdgeWiseModelMetadata extends ModelMetadata {

  private List<String> vertexInputPropertyNames;
  private List<String> edgeInputPropertyNames;

  /**
   * Leaves all fields null or zero.
   */
  private UnsupervisedEdgeWiseModelMetadata() {
  }

  public UnsupervisedEdgeWiseModelMetadata(List<String> vertexInputPropertyNames,
      List<String> edgeInputPropertyNames, int embeddingDim, int numEpochs, double learningRate) {
    super("UNSUPERVISED_EDGEWISE", embeddingDim, numEpochs, learningRate);
    // Both lists are stored as given, without copying or null checks.
    this.vertexInputPropertyNames = vertexInputPropertyNames;
    this.edgeInputPropertyNames = edgeInputPropertyNames;
  }

  public List<String> getVertexInputPropertyNames() {
    return vertexInputPropertyNames;
  }

  public List<String> getEdgeInputPropertyNames() {
    return edgeInputPropertyNames;
  }
}
