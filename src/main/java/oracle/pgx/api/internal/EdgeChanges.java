package oracle.pgx.api.internal;

import java.util.Map;

/**
 * The ends, label and property values of one edge in a change set; the edge is the entry key. An
 * added edge names its source and destination vertices.
 */
public class EdgeChanges extends Changes {

  private Object src;
  private Object dst;
  private String label;

  private EdgeChanges() {
  }

  public EdgeChanges(Object src, Object dst, String label, Map<String, Object> properties) {
    super(properties);
    this.src = src;
    this.dst = dst;
    this.label = label;
  }

  public Object getSrc() {
    return src;
  }

  public Object getDst() {
    return dst;
  }

  public String getLabel() {
    return label;
  }
}
