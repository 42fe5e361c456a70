/*
 * Wraps the model metadata as one public field, with no logic of its own.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.api.internal.mllib.SupervisedEdgeWiseModelMetadata;

/**
 * Registers a supervised EdgeWise model.
 */
public class CreateSupervisedEdgeWiseModelRequest extends UnsafeHttpMethodRequest {

  public SupervisedEdgeWiseModelMetadata modelMetadata;
}
