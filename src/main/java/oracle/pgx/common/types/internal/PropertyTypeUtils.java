package oracle.pgx.common.types.internal;

import oracle.pgx.common.types.PropertyType;

/**
 * Works out property types of runtime values.
 */
public final class PropertyTypeUtils {

  private PropertyTypeUtils() {
  }

  /**
   * The property type of the given value, from its runtime class (a Vertex is VERTEX, an Edge is
   * EDGE); null for a null value.
   *
   * @throws IllegalArgumentException if no property type has values of that class
   */
  public static PropertyType getElementPropertyType(Object element) {
    if (element == null) {
      return null;
    }
    return PropertyType.getTypeFor(element.getClass());
  }
}
