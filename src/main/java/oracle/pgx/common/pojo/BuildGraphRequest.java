/*
 * Carries what is needed to build from a change set as public fields with no logic; property types
 * come in two separate maps, one for vertices and one for edges, and the build settings travel in
 * one GraphBuilderConfig.
 */
package oracle.pgx.common.pojo;

import java.util.Map;

import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphBuilderConfig;

/**
 * Builds a graph or a snapshot from a change set.
 */
public class BuildGraphRequest extends UnsafeHttpMethodRequest {

  public String changeSetName;
  public PgxId oldGraphId;
  public IdType vertexIdType;
  public Map<String, PropertyType> vertexPropTypes;
  public Map<String, PropertyType> edgePropTypes;
  public String newGraphName;
  public GraphBuilderConfig config;
  public String dataSourceVersion;
}
