package oracle.pgx.common.types;

/**
 * The kind of a collection: unordered without duplicates, or ordered.
 */
public enum CollectionType {
  SET,
  SEQUENCE
}
