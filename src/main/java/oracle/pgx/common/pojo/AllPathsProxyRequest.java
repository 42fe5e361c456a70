package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;

/**
 * Opens a proxy on all paths from a source.
 */
public class AllPathsProxyRequest extends UnsafeHttpMethodRequest {

  public IdTypedObject src;
  public boolean srcValWrapped;
  public PgxId costId;
  public PgxId distId;
  public PgxId parentId;
  public PgxId parentEdgeId;
  public PgxId graphId;
}
