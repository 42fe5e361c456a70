package oracle.pgx.common.pojo;

import java.util.Collection;

import oracle.pgx.common.PgxId;

/**
 * Clones a graph with the given properties.
 */
public class MutateRequest extends UnsafeHttpMethodRequest {

  public Collection<PgxId> nodePropIds;
  public Collection<PgxId> edgePropIds;
  public String newGraphName;
}
