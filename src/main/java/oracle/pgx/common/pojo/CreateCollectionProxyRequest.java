package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;

/**
 * Opens a proxy on a collection, by id or by component.
 */
public class CreateCollectionProxyRequest extends UnsafeHttpMethodRequest {

  public PgxId collectionName;
  public boolean isComponentCollection;
  public PgxId collectionNamespace;
  public long id;
}
