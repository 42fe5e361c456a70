package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;

/**
 * Builds a path, from src and dst or from stored sequences.
 */
public class PathProxyRequest extends UnsafeHttpMethodRequest {

  public IdTypedObject src;
  public boolean srcValWrapped;
  public IdTypedObject dst;
  public boolean dstValWrapped;
  public PgxId costId;
  public PgxId parentId;
  public PgxId parentEdgeId;
  public PgxId nodeSeqName;
  public PgxId edgeSeqName;
  public boolean fromSequence;
}
