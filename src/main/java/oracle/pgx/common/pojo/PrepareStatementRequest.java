package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;

/**
 * Prepares a PGQL statement with bind variables.
 */
public class PrepareStatementRequest extends UnsafeHttpMethodRequest {

  public String queryWithBindVariables;
  public PgxId graphId;
}
