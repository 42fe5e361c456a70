package oracle.pgx.common.pojo;

import oracle.pgx.api.PoolType;
import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;

/**
 * Sets one field of an execution environment pool.
 */
public class ExecutionEnvironmentUpdateRequest extends UnsafeHttpMethodRequest {

  public PoolType poolType;
  public ExecutionEnvironmentField field;
  public Object value;
}
