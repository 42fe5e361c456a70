/*
 * Request body for supervised GraphWise inference: the graph id, the vertices as typed ids, a
 * vertices-wrapped flag, the inference type and a threshold, plus the inherited CSRF token.
 */
package oracle.pgx.common.pojo;

import java.util.List;

import oracle.pgx.api.mllib.SupervisedGraphWiseModel;
import oracle.pgx.common.PgxId;

/**
 * Inference with a supervised GraphWise model.
 */
public class SupervisedGraphWiseInferenceMlModelRequest extends UnsafeHttpMethodRequest {

  public PgxId graphId;
  public List<IdTypedObject> vertices;
  public boolean verticesWrapped;
  public SupervisedGraphWiseModel.SupervisedGraphWiseInferenceType inferenceType;
  public float threshold;
}
