package oracle.pgx.api;

/**
 * Optimizations of the analysis compiler that a caller may switch off.
 */
public enum GmCompilerOptimization {
  DEAD_CODE_ELIMINATION,
  LOOP_FUSION,
  INLINING
}
