package oracle.pgx.api.internal;

/**
 * The argument of a redaction query; remote clients never send one.
 */
public class PgqlRedactionArgument {
}
