package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;

/**
 * Explains a PGQL query.
 */
public class PgqlExplainRequest extends UnsafeHttpMethodRequest {

  public String pgqlQuery;
  public PgxId graphId;
}
