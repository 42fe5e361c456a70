package oracle.pgx.common.pojo;

import oracle.pgx.api.internal.CoreGraphPersistenceApi;

/**
 * Pins or unpins a graph.
 */
public class PinGraphRequest extends UnsafeHttpMethodRequest {

  public CoreGraphPersistenceApi.PinTarget target;
  public boolean value;
}
