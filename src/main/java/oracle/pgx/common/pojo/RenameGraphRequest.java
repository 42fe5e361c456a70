package oracle.pgx.common.pojo;

/**
 * Renames a graph.
 */
public class RenameGraphRequest extends UnsafeHttpMethodRequest {

  public String newGraphName;
}
