/*
 * Records the DeepWalk walk settings beside the shared training settings and tags the model type
 * as DEEPWALK; the model name and training loss stay null here.
 */
package oracle.pgx.api.internal.mllib;

/**
 * A DeepWalk model: embeds vertices from random walks over the graph.
 */
public class DeepWalkModelMetadata extends ModelMetadata {

  private int walkLength;
  private int walksPerVertex;
  private int windowSize;

  /**
   * Leaves every field at zero or null.
   */
  private DeepWalkModelMetadata() {
  }

  public DeepWalkModelMetadata(int walkLength, int walksPerVertex, int windowSize, int embeddingDim,
      int numEpochs, double learningRate) {
    // Fixes the model type string that getModelType returns.
    super("DEEPWALK", embeddingDim, numEpochs, learningRate);
    this.walkLength = walkLength;
    this.walksPerVertex = walksPerVertex;
    this.windowSize = windowSize;
  }

  public int getWalkLength() {
    return walkLength;
  }

  public int getWalksPerVertex() {
    return walksPerVertex;
  }

  public int getWindowSize() {
    return windowSize;
  }
}
