package oracle.pgx.common.types;

import java.util.Locale;

/**
 * The type of vertex or edge ids.
 */
public enum IdType {
  INTEGER(Integer.class),
  LONG(Long.class),
  STRING(String.class);

  private final Class<?> typeClass;

  IdType(Class<?> typeClass) {
    this.typeClass = typeClass;
  }

  /** The Java class of the ids. */
  public Class<?> getTypeClass() {
    return typeClass;
  }

  /** The lower-case name, e.g. "long". */
  public String toKey() {
    return name().toLowerCase(Locale.ROOT);
  }
}
