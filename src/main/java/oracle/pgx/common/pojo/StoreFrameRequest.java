package oracle.pgx.common.pojo;

/**
 * Stores a frame with a provider config.
 */
public class StoreFrameRequest extends UnsafeHttpMethodRequest {

  public EntityProviderConfigContainer configContainer;
  public boolean overwrite;
}
