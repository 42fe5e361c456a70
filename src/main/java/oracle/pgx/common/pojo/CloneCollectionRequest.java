package oracle.pgx.common.pojo;

/**
 * Copies a collection under a new name.
 */
public class CloneCollectionRequest extends UnsafeHttpMethodRequest {

  public String newCollectionName;
}
