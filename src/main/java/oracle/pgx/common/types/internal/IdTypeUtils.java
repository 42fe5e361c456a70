package oracle.pgx.common.types.internal;

import oracle.pgx.api.internal.Entity;
import oracle.pgx.common.types.IdType;

/**
 * Works out the id type of runtime keys.
 */
public final class IdTypeUtils {

  private IdTypeUtils() {
  }

  /**
   * The id type of the given key: from its class for a bare id, from its id for a graph entity.
   *
   * @throws IllegalArgumentException if the key is neither an Integer, Long, String nor an entity
   */
  public static IdType getElementIdType(Object element) {
    if (element instanceof Entity) {
      return getElementIdType(((Entity) element).getId());
    }
    for (IdType idType : IdType.values()) {
      if (idType.getTypeClass().isInstance(element)) {
        return idType;
      }
    }
    throw new IllegalArgumentException("no id type for " + element);
  }
}
