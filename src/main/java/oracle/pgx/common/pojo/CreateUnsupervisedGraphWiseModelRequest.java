/*
 * Wraps the model metadata as one public field, with no logic of its own.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.api.internal.mllib.UnsupervisedGraphWiseModelMetadata;

/**
 * Registers an unsupervised GraphWise model.
 */
public class CreateUnsupervisedGraphWiseModelRequest extends UnsafeHttpMethodRequest {

  public UnsupervisedGraphWiseModelMetadata modelMetadata;
}
