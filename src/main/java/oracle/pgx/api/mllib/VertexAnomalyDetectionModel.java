package oracle.pgx.api.mllib;

/**
 * A model that scores vertices for how anomalous they are.
 */
public interface VertexAnomalyDetectionModel {

  /**
   * The anomaly runs the server tells apart on the shared anomaly endpoint.
   */
  enum AnomalyDetectionInferenceType {
    INFER_ANOMALY_SCORES,
    INFER_ANOMALY_LABELS,
    FIND_ANOMALY_THRESHOLD,
    EVALUATE_ANOMALY_LABELS
  }
}
