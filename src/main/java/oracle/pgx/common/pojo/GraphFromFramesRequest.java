package oracle.pgx.common.pojo;

import oracle.pgx.api.frames.internal.GraphFrameDeclaration;

/**
 * Creates a graph from frames.
 */
public class GraphFromFramesRequest extends UnsafeHttpMethodRequest {

  public GraphFrameDeclaration declaration;
}
