package oracle.pgx.client;

import oracle.pgx.api.internal.PreparedStatementProxy;

/**
 * Handle of a statement prepared in the server; it is executed and destroyed by its id.
 */
public class RemotePreparedStatementProxy implements PreparedStatementProxy {

  private final String statementId;

  public RemotePreparedStatementProxy(String statementId) {
    this.statementId = statementId;
  }

  @Override
  public String getId() {
    return statementId;
  }
}
