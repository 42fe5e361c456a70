package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;

/**
 * Opens a proxy on the components of a partition.
 */
public class CreateComponentsProxyRequest extends UnsafeHttpMethodRequest {

  public PgxId propId;
  public PgxId graphId;
  public long numComponents;
}
