package oracle.pgx.common.pojo;

/**
 * Loads a frame from a provider config.
 */
public class LoadFrameRequest extends UnsafeHttpMethodRequest {

  public EntityProviderConfigContainer configContainer;
}
