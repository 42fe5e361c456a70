package oracle.pgx.common.types;

/**
 * The kind of graph entity a property, collection or lookup refers to.
 */
public enum EntityType {
  VERTEX,
  EDGE;

  public PropertyType toPropertyType() {
    return this == VERTEX ? PropertyType.VERTEX : PropertyType.EDGE;
  }
}
