package oracle.pgx.common.pojo;

/**
 * Opens a proxy on a PGQL result set.
 */
public class CreatePgqlResultProxyRequest extends UnsafeHttpMethodRequest {

  public String resultSetId;
}
