/*
 * Describes one graph property: its server id, its name, whether it belongs to vertices or edges,
 * its value type and a dimension, each handed back unchanged by a getter with no checks.
 */
package oracle.pgx.api.internal;

import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;

/**
 * Describes a vertex or edge property of a graph.
 */
public class Property {

  private PgxId id;
  private String name;
  private EntityType entityType;
  private PropertyType type;
  private int dimension;

  /**
   * Leaves every object field null and the dimension zero; no shown code sets a field after
   * construction.
   */
  private Property() {
  }

  public Property(PgxId id, String name, EntityType entityType, PropertyType type, int dimension) {
    this.id = id;
    this.name = name;
    this.entityType = entityType;
    this.type = type;
    this.dimension = dimension;
  }

  public PgxId getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public EntityType getEntityType() {
    return entityType;
  }

  public PropertyType getType() {
    return type;
  }

  public int getDimension() {
    return dimension;
  }
}
