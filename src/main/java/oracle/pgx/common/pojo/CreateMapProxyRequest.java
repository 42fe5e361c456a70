package oracle.pgx.common.pojo;

/**
 * Opens a proxy on a map.
 */
public class CreateMapProxyRequest extends UnsafeHttpMethodRequest {

  public String mapName;
}
