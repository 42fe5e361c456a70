package oracle.pgx.common.marshalers;

import oracle.pgx.api.Operation;

/**
 * Reads a query plan: the root Operation with its children.
 */
public class PgqlExplainMarshaler extends GenericMarshaler<Operation> {

  public PgqlExplainMarshaler() {
    super(Operation.class);
  }
}
