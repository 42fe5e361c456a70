package oracle.pgx.common.pojo;

import java.util.Collection;

import oracle.pgx.common.PgxId;

/**
 * Publishes a graph with the given properties.
 */
public class PublishGraphRequest extends UnsafeHttpMethodRequest {

  public Collection<PgxId> vertexPropIds;
  public Collection<PgxId> edgePropIds;
  public boolean withSnapshots;
}
