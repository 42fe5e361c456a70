/*
 * Request body for inference with an unsupervised EdgeWise model: the graph, the edges as typed
 * ids, an edges-wrapped flag and the inference type, with no threshold.
 */
package oracle.pgx.common.pojo;

import java.util.List;

import oracle.pgx.api.mllib.UnsupervisedEdgeWiseModel;
import oracle.pgx.common.PgxId;

/**
 * Inference with an unsupervised EdgeWise model.
 */
public class UnsupervisedEdgeWiseInferenceMlModelRequest extends UnsafeHttpMethodRequest {

  public PgxId graphId;
  public List<IdTypedObject> edges;
  public boolean edgesWrapped;
  public UnsupervisedEdgeWiseModel.UnsupervisedEdgeWiseInferenceType inferenceType;
}
