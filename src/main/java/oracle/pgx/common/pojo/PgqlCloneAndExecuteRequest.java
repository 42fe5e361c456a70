package oracle.pgx.common.pojo;

/**
 * Runs a PGQL query on a clone of the graph.
 */
public class PgqlCloneAndExecuteRequest extends PgqlQueryRequest {

  public String newGraphName;
}
