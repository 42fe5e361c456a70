/*
 * Public fields with no logic of their own.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.api.internal.Argument;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.common.types.ReturnType;

/**
 * Runs a compiled program.
 */
public class RunAnalysisRequest extends UnsafeHttpMethodRequest {

  /**
   * An array, so the arguments keep the order the caller gives.
   */
  public Argument[] args;
  public WorkloadCharacteristicSet workloadCharacteristics;
  public ReturnType expectedReturnType;
}
