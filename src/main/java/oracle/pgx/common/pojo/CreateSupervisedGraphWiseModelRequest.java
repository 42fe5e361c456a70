/*
 * Wraps the model metadata as one public field, with no logic of its own.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.api.internal.mllib.SupervisedGraphWiseModelMetadata;

/**
 * Registers a supervised GraphWise model.
 */
public class CreateSupervisedGraphWiseModelRequest extends UnsafeHttpMethodRequest {

  public SupervisedGraphWiseModelMetadata modelMetadata;
}
