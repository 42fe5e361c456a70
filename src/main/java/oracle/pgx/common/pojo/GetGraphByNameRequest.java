package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;

/**
 * Looks a graph up by name in a namespace (null: the default one).
 */
public class GetGraphByNameRequest extends UnsafeHttpMethodRequest {

  public String name;
  public PgxId namespaceId;
}
