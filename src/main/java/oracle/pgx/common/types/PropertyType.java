package oracle.pgx.common.types;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Optional;

import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.Vertex;

/**
 * The type of a property, scalar, collection element or map key/value, with the Java class of its
 * values. VERTEX and EDGE values are graph entities (Vertex, Edge); where they travel as bare ids,
 * callers read them with the class of their IdType instead.
 */
public enum PropertyType {
  INTEGER(Integer.class),
  LONG(Long.class),
  FLOAT(Float.class),
  DOUBLE(Double.class),
  BOOLEAN(Boolean.class),
  STRING(String.class),
  LOCAL_DATE(LocalDate.class),
  TIME(LocalTime.class),
  TIMESTAMP(LocalDateTime.class),
  TIME_WITH_TIMEZONE(OffsetTime.class),
  TIMESTAMP_WITH_TIMEZONE(OffsetDateTime.class),
  VERTEX(Vertex.class),
  EDGE(Edge.class);

  private final Class<?> typeClass;

  PropertyType(Class<?> typeClass) {
    this.typeClass = typeClass;
  }

  public Class<?> getTypeClass() {
    return typeClass;
  }

  public boolean isNodeOrEdge() {
    return this == VERTEX || this == EDGE;
  }

  /** The entity type of VERTEX and EDGE; empty for all other types. */
  public Optional<EntityType> toEntityType() {
    switch (this) {
      case VERTEX:
        return Optional.of(EntityType.VERTEX);
      case EDGE:
        return Optional.of(EntityType.EDGE);
      default:
        return Optional.empty();
    }
  }

  /**
   * The type whose values have the given class, a value's runtime class (never a primitive one).
   *
   * @throws IllegalArgumentException if no type has values of that class
   */
  public static PropertyType getTypeFor(Class<?> type) {
    for (PropertyType propertyType : values()) {
      if (propertyType.typeClass.isAssignableFrom(type)) {
        return propertyType;
      }
    }
    throw new IllegalArgumentException("no property type for " + type);
  }
}
