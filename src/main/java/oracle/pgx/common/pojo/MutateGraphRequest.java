package oracle.pgx.common.pojo;

import oracle.pgx.common.mutations.MutationStrategy;

/**
 * Undirects, transposes or simplifies a graph; the endpoint picks which.
 */
public class MutateGraphRequest extends UnsafeHttpMethodRequest {

  public MutationStrategy mutationStrategy;

  public void initMutationStrategy(MutationStrategy mutationStrategy) {
    this.mutationStrategy = mutationStrategy;
  }
}
