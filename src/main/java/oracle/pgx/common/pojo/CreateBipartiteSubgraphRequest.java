package oracle.pgx.common.pojo;

import java.util.Collection;

import oracle.pgx.common.PgxId;

/**
 * Creates a bipartite graph from a left set or from in-degrees.
 */
public class CreateBipartiteSubgraphRequest extends UnsafeHttpMethodRequest {

  public Collection<PgxId> nodePropIds;
  public Collection<PgxId> edgePropIds;
  public PgxId nodeSetName;
  public String isLeftPropName;
  public String newGraphName;
  public boolean inPlace;
  public boolean fromLeftSet;
  public boolean fromInDegree;
}
