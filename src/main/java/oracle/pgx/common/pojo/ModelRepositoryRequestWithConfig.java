package oracle.pgx.common.pojo;

import oracle.pgx.config.mllib.ModelRepositoryConfiguration;

/**
 * Acts on a model store.
 */
public class ModelRepositoryRequestWithConfig extends UnsafeHttpMethodRequest {

  public ModelRepositoryConfiguration config;
}
