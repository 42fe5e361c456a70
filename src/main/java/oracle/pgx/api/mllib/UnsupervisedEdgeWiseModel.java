package oracle.pgx.api.mllib;

/**
 * A graph neural network model trained on edges without labels.
 */
public interface UnsupervisedEdgeWiseModel {

  /**
   * The inference runs the server tells apart on the shared inference endpoint.
   */
  enum UnsupervisedEdgeWiseInferenceType {
    INFER_EMBEDDINGS
  }
}
