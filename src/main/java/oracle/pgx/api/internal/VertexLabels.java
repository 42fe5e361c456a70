/*
 * Holds one vertex's set of labels, kept as the caller's set without copying.
 */
package oracle.pgx.api.internal;

import java.util.Set;

/**
 * The labels of one vertex.
 */
public class VertexLabels {

  private Set<String> labels;

  private VertexLabels() {
  }

  public VertexLabels(Set<String> labels) {
    this.labels = labels;
  }

  public Set<String> getLabels() {
    return labels;
  }
}
