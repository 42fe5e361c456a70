package oracle.pgx.common.pojo;

/**
 * Finds the k most similar to one id.
 */
public class ComputeSimilarsMlModelRequest extends UnsafeHttpMethodRequest {

  public String id;
  public int k;
}
