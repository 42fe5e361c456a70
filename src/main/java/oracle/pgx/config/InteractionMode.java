package oracle.pgx.config;

/**
 * How a remote future waits for its result: by polling its status, or by asking for the value
 * until it is there.
 */
public enum InteractionMode {
  ASYNC_POLLING,
  BLOCKING
}
