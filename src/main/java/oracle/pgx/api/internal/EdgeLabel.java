package oracle.pgx.api.internal;

/**
 * The label of one edge.
 */
public class EdgeLabel {

  private String label;

  private EdgeLabel() {
  }

  public EdgeLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
