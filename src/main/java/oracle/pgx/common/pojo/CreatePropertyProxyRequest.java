package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.EntityType;

/**
 * Opens a proxy on the values of a property.
 */
public class CreatePropertyProxyRequest extends UnsafeHttpMethodRequest {

  public EntityType entityType;
  public boolean labelFlag;
  public PgxId graphId;
  public PgxId propertyId;
}
