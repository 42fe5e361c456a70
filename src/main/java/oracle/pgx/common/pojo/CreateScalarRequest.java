/*
 * Public fields with no logic; dimension is an int and stays 0 unless the caller sets it.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.PropertyType;

/**
 * Creates a scalar.
 */
public class CreateScalarRequest extends UnsafeHttpMethodRequest {

  public PropertyType type;
  public String scalarName;
  public int dimension;
  public PgxId graphId;
}
