/*
 * Records which vertex and edge properties feed a supervised EdgeWise model and which edge
 * property it learns, on top of the shared training settings, with model type SUPERVISED_EDGEWISE.
 */
package oracle.pgx.api.internal.mllib;

import java.util.List;

/**
 * A supervised EdgeWise model: learns an edge property from vertex and edge properties.
 */
public class SupervisedEdgeWiseModelMetadata extends ModelMetadata {

  /**
   * Both input lists are stored as given, not copied; a null list stays null.
   */
  private List<String> vertexInputPropertyNames;
  private List<String> edgeInputPropertyNames;
  private String edgeTargetPropertyName;

  /**
   * Leaves all fields null or zero.
   */
  private SupervisedEdgeWiseModelMetadata() {
  }

  public SupervisedEdgeWiseModelMetadata(List<String> vertexInputPropertyNames, List<String> edgeInputPropertyNames,
      String edgeTargetPropertyName, int embeddingDim, int numEpochs, double learningRate) {
    super("SUPERVISED_EDGEWISE", embeddingDim, numEpochs, learningRate);
    this.vertexInputPropertyNames = vertexInputPropertyNames;
    this.edgeInputPropertyNames = edgeInputPropertyNames;
    this.edgeTargetPropertyName = edgeTargetPropertyName;
  }

  public List<String> getVertexInputPropertyNames() {
    return vertexInputPropertyNames;
  }

  public List<String> getEdgeInputPropertyNames() {
    return edgeInputPropertyNames;
  }

  public String getEdgeTargetPropertyName() {
    return edgeTargetPropertyName;
  }
}
