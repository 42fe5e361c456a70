/*
 * Request body for unsupervised GraphWise inference: the graph, the vertices as typed ids, a
 * vertices-wrapped flag and the inference type, without a threshold.
 */
package oracle.pgx.common.pojo;

import java.util.List;

import oracle.pgx.api.mllib.UnsupervisedGraphWiseModel;
import oracle.pgx.common.PgxId;

/**
 * Inference with an unsupervised GraphWise model.
 */
public class UnsupervisedGraphWiseInferenceMlModelRequest extends UnsafeHttpMethodRequest {

  public PgxId graphId;
  public List<IdTypedObject> vertices;
  public boolean verticesWrapped;
  public UnsupervisedGraphWiseModel.UnsupervisedGraphWiseInferenceType inferenceType;
}
