/*
 * Describes one alteration of a graph as public fields with no logic, with the added providers and
 * the names of removed providers side by side.
 */
package oracle.pgx.common.pojo;

import java.util.LinkedHashMap;
import java.util.Set;

import oracle.pgx.common.PgxId;

/**
 * Adds and removes providers of a graph.
 */
public class AlterGraphRequest extends UnsafeHttpMethodRequest {

  public PgxId oldGraphId;
  public String newGraphName;
  public boolean cascadeEdgeProviderRemovals;
  /**
   * LinkedHashMap keeps the providers in the order they were put in, for each of the four added
   * maps.
   */
  public LinkedHashMap<String, EntityProviderConfigContainer> addedVertexProviders;
  public LinkedHashMap<String, EntityProviderConfigContainer> addedEdgeProviders;
  public LinkedHashMap<String, EntityProviderConfigContainer> addedEmptyVertexProviders;
  public LinkedHashMap<String, EntityProviderConfigContainer> addedEmptyEdgeProviders;
  public Set<String> removedVertexProviders;
  public Set<String> removedEdgeProviders;
  public String dataSourceVersion;
}
