package oracle.pgx.common.pojo;

/**
 * Refreshes a graph.
 */
public class RefreshGraphRequest extends UnsafeHttpMethodRequest {

  public boolean blockIfFull;
}
