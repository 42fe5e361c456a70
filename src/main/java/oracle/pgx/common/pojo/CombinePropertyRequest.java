/*
 * Request data only, with no logic of its own.
 */
package oracle.pgx.common.pojo;

import java.util.List;

import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.EntityType;

/**
 * Combines properties into one vector property.
 */
public class CombinePropertyRequest extends UnsafeHttpMethodRequest {

  public EntityType entityType;
  public String name;
  /**
   * A List, so the ids keep the order the caller gives.
   */
  public List<PgxId> propertyIds;
}
