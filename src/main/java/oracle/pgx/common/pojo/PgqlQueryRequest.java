package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;

/**
 * Runs a PGQL query; null modes mean the defaults.
 */
public class PgqlQueryRequest extends UnsafeHttpMethodRequest {

  public String pgqlQuery;
  public PgxId graphId;
  public Boolean schemaStrictnessMode;
  public Boolean lazyEvaluationMode;
}
