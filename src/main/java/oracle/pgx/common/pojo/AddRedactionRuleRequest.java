package oracle.pgx.common.pojo;

import oracle.pgx.common.types.AuthorizationType;
import oracle.pgx.config.PgxRedactionRuleConfig;

/**
 * Adds a redaction rule for the named users or roles.
 */
public class AddRedactionRuleRequest extends UnsafeHttpMethodRequest {

  public PgxRedactionRuleConfig ruleConfig;
  public AuthorizationType type;
  public String[] names;
}
