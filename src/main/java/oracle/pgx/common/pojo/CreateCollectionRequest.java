/*
 * The two boolean flags fromFilter and fromComponent choose where the collection comes from, and
 * both default to false; the class has no logic, so nothing here keeps them from both being true.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;

/**
 * Creates a collection, empty, from a filter or from a component.
 */
public class CreateCollectionRequest extends UnsafeHttpMethodRequest {

  public CollectionType type;
  public EntityType elementType;
  public String collectionName;
  public PgxId graphId;
  public PropertyType contentType;
  public boolean isScalarCollection;
  public GraphFilter filter;
  public boolean fromFilter;
  public boolean fromComponent;
  public long componentId;
  public PgxId componentStorageName;
}
