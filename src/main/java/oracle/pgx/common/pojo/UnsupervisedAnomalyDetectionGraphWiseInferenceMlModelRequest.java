/*
 * Request body for anomaly inference with an unsupervised GraphWise model. Besides the graph,
 * vertices, wrapped flag, inference type and threshold, it carries an anomaly property name and
 * value.
 */
package oracle.pgx.common.pojo;

import java.util.List;

import oracle.pgx.api.mllib.VertexAnomalyDetectionModel;
import oracle.pgx.common.PgxId;

/**
 * Anomaly inference with an unsupervised GraphWise model.
 */
public class UnsupervisedAnomalyDetectionGraphWiseInferenceMlModelRequest extends UnsafeHttpMethodRequest {

  public PgxId graphId;
  public List<IdTypedObject> vertices;
  public boolean verticesWrapped;
  public VertexAnomalyDetectionModel.AnomalyDetectionInferenceType inferenceType;
  public float threshold;
  public String vertexAnomalyPropertyName;
  /**
   * Declared as Object, so its JSON form follows whatever runtime value is set.
   */
  public Object anomalyPropertyValue;
}
