/*
 * Public fields with the vertex and edge property ids, the filter and the new graph name, with no
 * logic of their own.
 */
package oracle.pgx.common.pojo;

import java.util.Collection;

import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.PgxId;

/**
 * Creates a subgraph from a filter.
 */
public class CreateSubgraphFromFilterRequest extends UnsafeHttpMethodRequest {

  public Collection<PgxId> nodePropIds;
  public Collection<PgxId> edgePropIds;
  public GraphFilter graphFilter;
  public String newGraphName;
}
