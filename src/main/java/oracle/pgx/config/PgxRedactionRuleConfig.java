package oracle.pgx.config;

/**
 * A redaction rule of a graph, by name.
 */
public class PgxRedactionRuleConfig {

  private String name;

  private PgxRedactionRuleConfig() {
  }

  public PgxRedactionRuleConfig(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
