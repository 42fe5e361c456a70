/*
 * Wraps the model metadata as one public field, with no logic of its own.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.api.internal.mllib.UnsupervisedEdgeWiseModelMetadata;

/**
 * Registers an unsupervised EdgeWise model.
 */
public class CreateUnsupervisedEdgeWiseModelRequest extends UnsafeHttpMethodRequest {

  public UnsupervisedEdgeWiseModelMetadata modelMetadata;
}
