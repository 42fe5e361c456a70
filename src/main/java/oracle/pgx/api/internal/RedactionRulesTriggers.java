package oracle.pgx.api.internal;

/**
 * The redaction rules a graph's data triggers; remote clients never receive one.
 */
public class RedactionRulesTriggers {
}
