/*
 * Public fields with no logic of their own.
 */
package oracle.pgx.common.pojo;

import java.util.Collection;

import oracle.pgx.common.PgxId;

/**
 * Creates a sparsified subgraph.
 */
public class CreateSparsifiedSubgraphRequest extends UnsafeHttpMethodRequest {

  public Collection<PgxId> nodePropIds;
  public Collection<PgxId> edgePropIds;
  public String newGraphName;
  /**
   * A double that stays 0.0 unless the caller sets it.
   */
  public double e;
}
