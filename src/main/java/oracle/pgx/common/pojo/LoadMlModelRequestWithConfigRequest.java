/*
 * Wraps the loading settings as one public field, with no logic.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.config.mllib.ModelLoadingConfiguration;

/**
 * Loads a model.
 */
public class LoadMlModelRequestWithConfigRequest extends UnsafeHttpMethodRequest {

  public ModelLoadingConfiguration config;
}
