package oracle.pgx.api.executionenvironment;

/**
 * The settings of a pool in the execution environment that can be read or changed.
 */
public enum ExecutionEnvironmentField {
  NUM_THREADS,
  WEIGHT,
  PRIORITY
}
