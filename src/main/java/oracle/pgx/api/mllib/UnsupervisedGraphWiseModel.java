package oracle.pgx.api.mllib;

/**
 * A graph neural network model trained on vertices without labels.
 */
public interface UnsupervisedGraphWiseModel {

  /**
   * The inference runs the server tells apart on the shared inference endpoint.
   */
  enum UnsupervisedGraphWiseInferenceType {
    INFER_EMBEDDINGS
  }
}
