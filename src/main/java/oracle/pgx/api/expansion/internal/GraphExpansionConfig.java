package oracle.pgx.api.expansion.internal;

import java.util.List;

/**
 * Says how to expand a graph: the queries whose results are added, and the new graph's name.
 */
public class GraphExpansionConfig {

  private List<String> pgqlQueries;
  private String newGraphName;

  private GraphExpansionConfig() {
  }

  public GraphExpansionConfig(List<String> pgqlQueries, String newGraphName) {
    this.pgqlQueries = pgqlQueries;
    this.newGraphName = newGraphName;
  }

  public String getNewGraphName() {
    return newGraphName;
  }
}
