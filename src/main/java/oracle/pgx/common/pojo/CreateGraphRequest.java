package oracle.pgx.common.pojo;

/**
 * Loads a graph from a config.
 */
public class CreateGraphRequest extends UnsafeHttpMethodRequest {

  public GraphConfigContainer graphConfig;
  public String graphName;
}
