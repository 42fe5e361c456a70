package oracle.pgx.common.auth;

/**
 * A permission on a server-side resource such as a graph.
 */
public enum PgxResourcePermission {
  NONE,
  READ,
  WRITE
}
