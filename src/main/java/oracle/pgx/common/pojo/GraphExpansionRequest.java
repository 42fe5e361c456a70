/*
 * Wraps the expansion settings as one public field, with no logic.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.api.expansion.internal.GraphExpansionConfig;

/**
 * Expands a graph.
 */
public class GraphExpansionRequest extends UnsafeHttpMethodRequest {

  public GraphExpansionConfig expansionConfig;
}
