/*
 * Records the pg2vec settings (the graphlet id property, the vertex properties walked and the walk
 * length) on top of the shared training settings, with model type PG2VEC.
 */
package oracle.pgx.api.internal.mllib;

import java.util.List;

/**
 * A pg2vec model: embeds graphlets, named by a vertex property, from walks over the given
 * vertex properties.
 */
public class Pg2vecModelMetadata extends ModelMetadata {

  private String graphletIdPropertyName;
  /**
   * The caller's list is kept without copying, so later edits to it show through
   * getVertexPropertyNames.
   */
  private List<String> vertexPropertyNames;
  private int walkLength;

  private Pg2vecModelMetadata() {
  }

  public Pg2vecModelMetadata(String graphletIdPropertyName, List<String> vertexPropertyNames, int walkLength,
      int embeddingDim, int numEpochs, double learningRate) {
    super("PG2VEC", embeddingDim, numEpochs, learningRate);
    this.graphletIdPropertyName = graphletIdPropertyName;
    this.vertexPropertyNames = vertexPropertyNames;
    this.walkLength = walkLength;
  }

  public String getGraphletIdPropertyName() {
    return graphletIdPropertyName;
  }

  public List<String> getVertexPropertyNames() {
    return vertexPropertyNames;
  }

  public int getWalkLength() {
    return walkLength;
  }
}
