package oracle.pgx.api;

import oracle.pgx.common.PgxId;

/**
 * A namespace graph names live in; the server knows it by its id.
 */
public class Namespace {

  private final PgxId namespaceId;

  public Namespace(PgxId namespaceId) {
    this.namespaceId = namespaceId;
  }

  public PgxId getNamespaceId() {
    return namespaceId;
  }
}
