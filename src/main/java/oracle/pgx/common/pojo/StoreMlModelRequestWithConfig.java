/*
 * Wraps the storing settings as one public field, with no logic.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.config.mllib.ModelStoringConfiguration;

/**
 * Stores a model.
 */
public class StoreMlModelRequestWithConfig extends UnsafeHttpMethodRequest {

  public ModelStoringConfiguration config;
}
