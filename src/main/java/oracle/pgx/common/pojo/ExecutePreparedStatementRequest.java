package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;

/**
 * Executes a prepared statement with the given bind values.
 */
public class ExecutePreparedStatementRequest extends UnsafeHttpMethodRequest {

  public BindValueImpl[] bindValues;
  public PgxId graphId;
}
