package oracle.pgx.api.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.IdTypeUtils;
import oracle.pgx.common.util.ChangeTrackingMap;

/**
 * The content of one vertex or edge in a change set (whether it is added, updated or removed is
 * kept by its ChangeTrackingMap entry): the property values it sets. Also reads the id and
 * property types a change set implies.
 */
public abstract class Changes {

  private Map<String, Object> properties;

  protected Changes() {
  }

  protected Changes(Map<String, Object> properties) {
    this.properties = properties;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  /**
   * The id type of the vertices: read off the first vertex key, or, with no vertex changes, off
   * the first edge end. Null when no change names a vertex.
   */
  public static <VID> IdType extractVertexIdType(
      List<ChangeTrackingMap.ChangeSetEntry<VID, VertexChanges>> vertexChanges,
      List<ChangeTrackingMap.ChangeSetEntry<Object, EdgeChanges>> edgeChanges) {
    for (ChangeTrackingMap.ChangeSetEntry<VID, VertexChanges> entry : vertexChanges) {
      if (entry.getKey() != null) {
        return IdTypeUtils.getElementIdType(entry.getKey());
      }
    }
    for (ChangeTrackingMap.ChangeSetEntry<Object, EdgeChanges> entry : edgeChanges) {
      EdgeChanges edge = entry.getValue();
      if (edge != null && edge.getSrc() != null) {
        return IdTypeUtils.getElementIdType(edge.getSrc());
      }
    }
    return null;
  }

  /**
   * The type of every property the changes set, taken from the first non-null value given for it.
   */
  public static <K, C extends Changes> Map<String, PropertyType> extractPropertyType(
      List<ChangeTrackingMap.ChangeSetEntry<K, C>> changes) {
    Map<String, PropertyType> types = new HashMap<>();
    for (ChangeTrackingMap.ChangeSetEntry<K, C> entry : changes) {
      C change = entry.getValue();
      if (change == null || change.getProperties() == null) {
        continue;
      }
      change.getProperties().forEach((name, value) -> {
        if (value != null && !types.containsKey(name)) {
          types.put(name, PropertyType.getTypeFor(value.getClass()));
        }
      });
    }
    return types;
  }
}
