package oracle.pgx.common.pojo;

import oracle.pgx.common.types.PropertyType;

/**
 * Adds or removes one batch of elements, given as JSON text.
 */
public class ModifyCollectionRequest extends UnsafeHttpMethodRequest {

  public String values;
  public PropertyType valueType;
  public boolean remove;
}
