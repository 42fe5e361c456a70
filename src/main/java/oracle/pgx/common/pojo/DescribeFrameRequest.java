package oracle.pgx.common.pojo;

import oracle.pgx.loaders.location.EntityProviderLocation;

/**
 * Asks for the provider config of a frame location.
 */
public class DescribeFrameRequest extends UnsafeHttpMethodRequest {

  public EntityProviderLocation location;
}
