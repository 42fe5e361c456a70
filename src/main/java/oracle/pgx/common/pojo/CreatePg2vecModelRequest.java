/*
 * Wraps the model metadata as one public field, with no logic.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.api.internal.mllib.Pg2vecModelMetadata;

/**
 * Registers a pg2vec model.
 */
public class CreatePg2vecModelRequest extends UnsafeHttpMethodRequest {

  public Pg2vecModelMetadata modelMetadata;
}
