package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;

/**
 * Fits a model or infers graphlet vectors on a graph.
 */
public class ComputeMlModelRequest extends UnsafeHttpMethodRequest {

  public PgxId graphId;
  public String graphletIdPropertyType;
  public boolean isBatch;
}
