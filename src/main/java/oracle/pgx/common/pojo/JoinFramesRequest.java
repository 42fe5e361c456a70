package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;

/**
 * Joins two frames on a key column each.
 */
public class JoinFramesRequest extends UnsafeHttpMethodRequest {

  public PgxId leftFrame;
  public PgxId rightFrame;
  public String leftOn;
  public String rightOn;
  public String leftPrefix;
  public String rightPrefix;
}
