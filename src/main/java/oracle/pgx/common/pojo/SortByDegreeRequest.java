/*
 * Public fields with no logic; the three booleans each default to false when unset, and property
 * ids come in two collections, one for vertices and one for edges.
 */
package oracle.pgx.common.pojo;

import java.util.Collection;

import oracle.pgx.common.PgxId;

/**
 * Sorts a graph by degree.
 */
public class SortByDegreeRequest extends UnsafeHttpMethodRequest {

  public Collection<PgxId> nodePropIds;
  public Collection<PgxId> edgePropIds;
  public boolean ascending;
  public boolean useOutDegree;
  public boolean inPlace;
  public String newGraphName;
}
