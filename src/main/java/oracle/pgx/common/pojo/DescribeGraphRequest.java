package oracle.pgx.common.pojo;

import oracle.pgx.loaders.location.GraphLocation;

/**
 * Asks for the graph config of a location.
 */
public class DescribeGraphRequest extends UnsafeHttpMethodRequest {

  public GraphLocation graphLocation;
}
