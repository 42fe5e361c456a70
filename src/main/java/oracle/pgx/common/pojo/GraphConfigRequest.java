package oracle.pgx.common.pojo;

/**
 * Carries a graph config, e.g. to look up snapshots.
 */
public class GraphConfigRequest extends UnsafeHttpMethodRequest {

  public GraphConfigContainer graphConfig;
}
