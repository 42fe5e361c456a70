package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;

/**
 * Unites two or more frames.
 */
public class UnionFramesRequest extends UnsafeHttpMethodRequest {

  public PgxId frameA;
  public PgxId frameB;
  public PgxId[] otherFrames;
}
