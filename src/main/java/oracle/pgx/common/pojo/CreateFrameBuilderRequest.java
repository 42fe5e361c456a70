package oracle.pgx.common.pojo;

/**
 * Starts a frame builder for the given schema.
 */
public class CreateFrameBuilderRequest extends UnsafeHttpMethodRequest {

  public EntityProviderConfigContainer schema;
}
