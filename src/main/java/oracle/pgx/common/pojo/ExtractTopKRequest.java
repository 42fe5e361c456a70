package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;

/**
 * Stores the top k entries of a map into a collection.
 */
public class ExtractTopKRequest extends UnsafeHttpMethodRequest {

  public PgxId collectionName;
  public int k;
}
