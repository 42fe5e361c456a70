package oracle.pgx.config;

/**
 * Where the ids of new vertices or edges come from.
 */
public enum IdGenerationStrategy {
  /** The ids the user gave. */
  USER_IDS,
  /** Ids the server generates. */
  AUTO_GENERATED
}
