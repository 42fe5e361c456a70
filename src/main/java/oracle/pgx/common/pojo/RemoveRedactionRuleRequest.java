package oracle.pgx.common.pojo;

import oracle.pgx.common.types.AuthorizationType;
import oracle.pgx.config.PgxRedactionRuleConfig;

/**
 * Removes a redaction rule for the named users or roles.
 */
public class RemoveRedactionRuleRequest extends UnsafeHttpMethodRequest {

  public PgxRedactionRuleConfig ruleConfig;
  public AuthorizationType type;
  public String[] names;
}
