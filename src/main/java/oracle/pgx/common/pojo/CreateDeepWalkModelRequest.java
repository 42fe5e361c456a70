/*
 * Wraps the model metadata as one public field, with no logic.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.api.internal.mllib.DeepWalkModelMetadata;

/**
 * Registers a DeepWalk model.
 */
public class CreateDeepWalkModelRequest extends UnsafeHttpMethodRequest {

  public DeepWalkModelMetadata modelMetadata;
}
