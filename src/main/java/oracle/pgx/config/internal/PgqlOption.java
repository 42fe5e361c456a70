package oracle.pgx.config.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * An option of a PGQL query run by the client.
 */
public abstract class PgqlOption {

  /**
   * The client defaults (strict schema, eager result set) followed by the given options (null
   * meaning none). Options are applied in list order, so the given ones override the defaults.
   */
  public static List<PgqlOption> getClientPgqlOptionsWithDefaults(List<PgqlOption> options) {
    List<PgqlOption> result = new ArrayList<>();
    result.add(new PgqlSchemaStrictnessOption(true));
    result.add(new PgqlLazyResultSetEvaluationOption(false));
    if (options != null) {
      result.addAll(options);
    }
    return result;
  }

  /** Whether the query must match the graph schema strictly. */
  public static class PgqlSchemaStrictnessOption extends PgqlOption {

    private final boolean strictSchemaMode;

    public PgqlSchemaStrictnessOption(boolean strictSchemaMode) {
      this.strictSchemaMode = strictSchemaMode;
    }

    public boolean isStrictSchemaMode() {
      return strictSchemaMode;
    }
  }

  /** Whether the result set is computed lazily while it is read. */
  public static class PgqlLazyResultSetEvaluationOption extends PgqlOption {

    private final boolean lazyEvaluationMode;

    public PgqlLazyResultSetEvaluationOption(boolean lazyEvaluationMode) {
      this.lazyEvaluationMode = lazyEvaluationMode;
    }

    public boolean isLazyEvaluationMode() {
      return lazyEvaluationMode;
    }
  }
}
