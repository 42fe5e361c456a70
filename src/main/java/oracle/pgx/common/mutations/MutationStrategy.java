package oracle.pgx.common.mutations;

/**
 * How a graph mutation (undirect, transpose, simplify) produces its result: the name of the new
 * graph, or null to let the server choose one.
 */
public class MutationStrategy {

  private String newGraphName;

  private MutationStrategy() {
  }

  public MutationStrategy(String newGraphName) {
    this.newGraphName = newGraphName;
  }

  public String getNewGraphName() {
    return newGraphName;
  }
}
