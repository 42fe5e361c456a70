package oracle.pgx.common.types;

/**
 * Which edges of a vertex to follow.
 */
public enum Direction {
  OUTGOING,
  INCOMING,
  BOTH
}
