/*
 * Holds one batch of a change set as public fields that the caller fills in directly; the class
 * has no logic, so nothing here checks that the id type, property types and policies agree with
 * the changes carried.
 */
package oracle.pgx.common.pojo;

import java.util.List;
import java.util.Map;

import oracle.pgx.api.internal.EdgeChanges;
import oracle.pgx.api.internal.VertexChanges;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ChangeTrackingMap;
import oracle.pgx.config.IdGenerationStrategy;
import oracle.pgx.config.OnAddExistingElement;
import oracle.pgx.config.OnInvalidChange;
import oracle.pgx.config.OnRequiredConversion;

/**
 * One batch of changes for a change set.
 */
public class AddChangesRequest extends UnsafeHttpMethodRequest {

  public String changeSetName;
  /**
   * The wildcard key type lets a list keyed by any id type be assigned here, while edge changes
   * are keyed by Object.
   */
  public List<? extends ChangeTrackingMap.ChangeSetEntry<?, VertexChanges>> vertexChanges;
  public List<ChangeTrackingMap.ChangeSetEntry<Object, EdgeChanges>> edgeChanges;
  public Map<String, PropertyType> vertexPropTypes;
  public Map<String, PropertyType> edgePropTypes;
  public IdType vertexIdType;
  public PgxId graphId;
  public OnAddExistingElement addExistingVertexPolicy;
  public OnAddExistingElement addExistingEdgePolicy;
  public OnInvalidChange invalidChangePolicy;
  public OnRequiredConversion conversionPolicy;
  public IdGenerationStrategy vertexIdGenerationStrategy;
  public IdGenerationStrategy edgeIdGenerationStrategy;
}
