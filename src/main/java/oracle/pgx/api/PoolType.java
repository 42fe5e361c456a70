package oracle.pgx.api;

/**
 * The thread pools of a session's execution environment.
 */
public enum PoolType {
  ANALYSIS_POOL,
  IO_POOL
}
