package oracle.pgx.common.pojo;

import oracle.pgx.api.internal.ScalarValue;

/**
 * Sets the value of a scalar.
 */
public class SetScalarValueRequest extends UnsafeHttpMethodRequest {

  public ScalarValue<?> value;
}
