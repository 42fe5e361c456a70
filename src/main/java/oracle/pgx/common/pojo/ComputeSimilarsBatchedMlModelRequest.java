package oracle.pgx.common.pojo;

import java.util.List;

/**
 * Finds the k most similar to each of several ids.
 */
public class ComputeSimilarsBatchedMlModelRequest extends UnsafeHttpMethodRequest {

  public List<String> idList;
  public int k;
}
