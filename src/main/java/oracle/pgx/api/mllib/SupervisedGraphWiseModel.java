package oracle.pgx.api.mllib;

/**
 * A graph neural network model trained on labelled vertices.
 */
public interface SupervisedGraphWiseModel {

  /**
   * The inference runs the server tells apart on the shared inference endpoint.
   */
  enum SupervisedGraphWiseInferenceType {
    INFER_EMBEDDINGS,
    INFER_LOGITS,
    INFER_LABELS,
    INFER,
    EVALUATE_LABELS,
    EVALUATE
  }
}
