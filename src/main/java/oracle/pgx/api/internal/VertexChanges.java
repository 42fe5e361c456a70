package oracle.pgx.api.internal;

import java.util.Map;
import java.util.Set;

/**
 * The labels and property values of one vertex in a change set; the vertex is the entry key.
 */
public class VertexChanges extends Changes {

  private Set<String> labels;

  private VertexChanges() {
  }

  public VertexChanges(Set<String> labels, Map<String, Object> properties) {
    super(properties);
    this.labels = labels;
  }

  public Set<String> getLabels() {
    return labels;
  }
}
