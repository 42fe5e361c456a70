package oracle.pgx.api;

import java.util.List;

/**
 * One step of a query plan, with the steps that feed it.
 */
public class Operation {

  private String type;
  private String info;
  private List<Operation> children;

  private Operation() {
  }

  public Operation(String type, String info, List<Operation> children) {
    this.type = type;
    this.info = info;
    this.children = children;
  }

  public String getType() {
    return type;
  }

  public String getInfo() {
    return info;
  }

  public List<Operation> getChildren() {
    return children;
  }
}
