/*
 * Public fields with no logic of their own.
 */
package oracle.pgx.common.pojo;

import java.util.List;

import oracle.pgx.api.mllib.SupervisedEdgeWiseModel;
import oracle.pgx.common.PgxId;

/**
 * Inference with a supervised EdgeWise model.
 */
public class SupervisedEdgeWiseInferenceMlModelRequest extends UnsafeHttpMethodRequest {

  public PgxId graphId;
  /**
   * Each edge travels as an IdTypedObject, that is its JSON text together with its id type.
   */
  public List<IdTypedObject> edges;
  public boolean edgesWrapped;
  public SupervisedEdgeWiseModel.SupervisedEdgeWiseInferenceType inferenceType;
  /**
   * A float that stays 0 unless the caller sets it.
   */
  public float threshold;
}
