package oracle.pgx.api.mllib;

/**
 * A graph neural network model trained on labelled edges.
 */
public interface SupervisedEdgeWiseModel {

  /**
   * The inference runs the server tells apart on the shared inference endpoint.
   */
  enum SupervisedEdgeWiseInferenceType {
    INFER_EMBEDDINGS,
    INFER_LOGITS,
    INFER_LABELS,
    EVALUATE_LABELS,
    INFER,
    EVALUATE
  }
}
