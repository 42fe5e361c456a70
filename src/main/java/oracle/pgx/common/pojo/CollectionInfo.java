/*
 * Public fields and no constructor, so every field is null until it is set.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;

/**
 * What the server tells about a collection.
 */
public class CollectionInfo {

  public PgxId collectionId;
  public String collectionName;
  public CollectionType type;
  /**
   * The entity kind held is kept apart from the property type of the contents.
   */
  public EntityType elementType;
  public PropertyType contentType;
}
